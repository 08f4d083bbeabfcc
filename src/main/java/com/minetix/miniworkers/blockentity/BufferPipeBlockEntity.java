/*
 * Six-slot item buffer that, on the server tick, pulls items from whatever block sits on its input
 * face, unless that neighbour's block entity is a TransportNode. It exposes per-face handlers for
 * the input and output faces over one shared storage wrapper. Every inventory commit routes
 * through onInventoryCommitted, which marks the entity dirty, recomputes the comparator signal,
 * updates the FILL_LEVEL block state and shortens any pending intake delay. Failed intakes back
 * off, while successes and neighbour changes reset that delay. The inventory and cooldown are
 * persisted, and load rebuilds derived state, leaving a first-tick refresh to touch the world.
 */
package com.minetix.miniworkers.blockentity;

import com.mojang.logging.LogUtils;
import com.minetix.miniworkers.block.BufferPipeBlock;
import com.minetix.miniworkers.logic.BufferPipeIntakeService;
import com.minetix.miniworkers.logic.BufferPipeItemHandler;
import com.minetix.miniworkers.logic.PerformanceTuning;
import com.minetix.miniworkers.logic.TransportNode;
import com.minetix.miniworkers.menu.BufferPipeMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

public class BufferPipeBlockEntity extends BlockEntity implements MenuProvider {

	public static final int SLOT_COUNT = 6;
	/**
	 * True only while loadAdditional fills slots, so the setChanged override skips commit handling
	 * then.
	 */
	private boolean loading;

	/**
	 * Hooks the container's change notification, so any edit made through the container, menu or
	 * transfer wrapper reaches onInventoryCommitted.
	 */
	private final SimpleContainer inventory = new SimpleContainer(SLOT_COUNT) {

		@Override
		public void setChanged() {
			if (!loading) {
				onInventoryCommitted();
			}
		}
	};

	/**
	 * Transfer-API view over the same inventory, shared by the intake service and every face view.
	 */
	private final ResourceHandler<ItemResource> storage = VanillaContainerWrapper.of(inventory);
	/**
	 * Face views are created lazily once per direction and reused. Their permission suppliers are
	 * re-evaluated on each use, so rotating faces takes effect without rebuilding them.
	 */
	private final Map<Direction, BufferPipeItemHandler> views = new EnumMap<>(Direction.class);
	private @Nullable BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> inputCache;
	private @Nullable Direction cachedInput;
	/**
	 * Source slot index where the next intake scan resumes; reset whenever the input cache is
	 * rebuilt.
	 */
	private int scanCursor;
	private int intakeCooldown;
	private int failedAttempts;
	private int comparatorLevel;
	/**
	 * Starts true so the first server tick syncs the fill state and comparator neighbours.
	 */
	private boolean refreshAfterLoad = true;

	public BufferPipeBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.BUFFER_PIPE.get(), pos, state);
		// The initial cooldown is derived from the position, so buffers created together do not
		// all attempt intake on the same tick.
		this.intakeCooldown = PerformanceTuning.staggeredDelay(pos.asLong(), PerformanceTuning.BUFFER_INTAKE_INTERVAL_TICKS);
	}

	public boolean hasStoredItems() {
		return !inventory.isEmpty();
	}

	public ItemStack getItemCopy(int slot) {
		return inventory.getItem(slot).copy();
	}

	public int getComparatorLevel() {
		return comparatorLevel;
	}

	/**
	 * Returns null for a null side or any face that is neither input nor output. The two suppliers
	 * additionally require automation to be allowed and the face to still be the current input or
	 * output face respectively.
	 */
	public @Nullable ResourceHandler<ItemResource> getItemHandler(@Nullable Direction side) {
		if (side == null || (side != BufferPipeBlock.getInputDirection(getBlockState())
				&& side != BufferPipeBlock.getOutputDirection(getBlockState()))) {
			return null;
		}

		return views.computeIfAbsent(side, direction -> new BufferPipeItemHandler(
				storage,
				() -> canAutomate() && direction == BufferPipeBlock.getInputDirection(getBlockState()),
				() -> canAutomate() && direction == BufferPipeBlock.getOutputDirection(getBlockState())));
	}

	/**
	 * False once removed or on the client; a null level counts as server side.
	 */
	private boolean canAutomate() {
		return !isRemoved() && (level == null || !level.isClientSide());
	}

	private void onInventoryCommitted() {
		setChanged();
		// The signal is clamped to 0..15 before it is compared with the stored level.
		int signal = Math.clamp(AbstractContainerMenu.getRedstoneSignalFromContainer(inventory), 0, 15);
		boolean signalChanged = signal != comparatorLevel;
		comparatorLevel = signal;
		// Caps any backoff delay at the normal interval, so freed space is refilled promptly.
		intakeCooldown = Math.min(intakeCooldown, PerformanceTuning.BUFFER_INTAKE_INTERVAL_TICKS);
		if (level instanceof ServerLevel serverLevel) {
			updateFillState(serverLevel);
			// Neighbours are notified only when the signal actually changed, avoiding redundant
			// updates.
			if (signalChanged) {
				serverLevel.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
			}
		}
	}

	private void updateFillState(ServerLevel level) {
		// For example, empty gives stage 0, signal 15 gives 3, signal 10 gives 2 and signal 5
		// gives 1.
		int stage = !hasStoredItems() ? 0
				: comparatorLevel == 15 ? 3 : comparatorLevel >= 8 ? 2 : 1;
		// The block is written only on change; UPDATE_CLIENTS syncs clients without a neighbour
		// update.
		if (getBlockState().getValue(BufferPipeBlock.FILL_LEVEL) != stage) {
			level.setBlock(worldPosition, getBlockState().setValue(BufferPipeBlock.FILL_LEVEL, stage),
					Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Also serves as the capability cache's invalidation listener: dropping the cache forces a
	 * rebuild on the next intake attempt.
	 */
	public void onNeighborChanged() {
		inputCache = null;
		cachedInput = null;
		scanCursor = 0;
		failedAttempts = 0;
		intakeCooldown = Math.min(intakeCooldown, PerformanceTuning.BUFFER_INTAKE_INTERVAL_TICKS);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, BufferPipeBlockEntity buffer) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}

		if (buffer.refreshAfterLoad) {
			buffer.refreshAfterLoad = false;
			buffer.updateFillState(serverLevel);
			serverLevel.updateNeighbourForOutputSignal(pos, state.getBlock());
		}

		// Decrement first, so intake runs on the tick the counter reaches zero; a loaded cooldown
		// of 0 runs immediately.
		if (buffer.intakeCooldown > 0) {
			buffer.intakeCooldown--;
		}

		if (buffer.intakeCooldown > 0) {
			return;
		}

		Direction input = BufferPipeBlock.getInputDirection(state);
		BlockPos neighborPos = pos.relative(input);
		int moved = 0;
		if (serverLevel.isInValidBounds(neighborPos)) {
			// getChunkNow does not load chunks; an unloaded neighbour counts as a failed attempt.
			LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(
					SectionPos.blockToSectionCoord(neighborPos.getX()),
					SectionPos.blockToSectionCoord(neighborPos.getZ()));
			if (chunk != null && !(chunk.getBlockEntity(neighborPos) instanceof TransportNode)) {
				// Rebuild when absent or when the input face changed, querying the neighbour's
				// face that points back at this buffer.
				if (buffer.inputCache == null || buffer.cachedInput != input) {
					buffer.scanCursor = 0;
					buffer.cachedInput = input;
					buffer.inputCache = BlockCapabilityCache.create(
							Capabilities.Item.BLOCK,
							serverLevel,
							neighborPos,
							input.getOpposite(),
							() -> !buffer.isRemoved(),
							buffer::onNeighborChanged);
				}

				ResourceHandler<ItemResource> source = buffer.inputCache.getCapability();
				if (source != null) {
					// The intake service returns the count moved and the slot to resume from next
					// time.
					var result = BufferPipeIntakeService.intake(source, buffer.storage, buffer.scanCursor);
					moved = result.moved();
					buffer.scanCursor = result.nextSlot();
				}
			}
		}

		if (moved > 0) {
			buffer.failedAttempts = 0;
			buffer.intakeCooldown = PerformanceTuning.BUFFER_INTAKE_INTERVAL_TICKS;
			return;
		}

		// Exponential backoff on failed intake, capped, with a per-position stagger
		buffer.failedAttempts = Math.min(buffer.failedAttempts + 1, 4);
		buffer.intakeCooldown = Math.min(
				PerformanceTuning.BUFFER_INTAKE_INTERVAL_TICKS << buffer.failedAttempts - 1,
				PerformanceTuning.BUFFER_MAX_RETRY_TICKS)
				+ PerformanceTuning.staggeredDelay(pos.asLong(), 5);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		ContainerHelper.saveAllItems(output.child("Inventory"), inventory.getItems());
		output.putInt("IntakeCooldown", intakeCooldown);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		loading = true;
		// Clear first, so stale items are never merged with the saved ones.
		inventory.getItems().clear();
		for (ItemStackWithSlot entry : input.childOrEmpty("Inventory").listOrEmpty("Items",
				ItemStackWithSlot.CODEC)) {
			ItemStack stack = entry.stack().copy();
			if (stack.isEmpty()) {
				continue;
			}

			int slot = entry.slot();
			// A stack goes to its saved slot only when that slot is in range and still empty.
			if (slot >= 0 && slot < SLOT_COUNT && inventory.getItem(slot).isEmpty()) {
				inventory.getItems().set(slot, stack);
				continue;
			}

			// Invalid or duplicate slot: place into the first free slot instead
			for (int i = 0; i < SLOT_COUNT && !stack.isEmpty(); i++) {
				if (inventory.getItem(i).isEmpty()) {
					inventory.getItems().set(i, stack);
					stack = ItemStack.EMPTY;
				}
			}

			if (!stack.isEmpty()) {
				LogUtils.getLogger().warn(
						"Buffer at {} has an unplaceable invalid/duplicate slot entry {}: {}",
						worldPosition, slot, stack);
			}
		}
		loading = false;
		// Recomputed without notifying anything, because the level may not be usable yet; the
		// first tick after load notifies neighbours.
		comparatorLevel = Math.clamp(AbstractContainerMenu.getRedstoneSignalFromContainer(inventory), 0, 15);
		// A missing value defaults to 0, meaning intake is attempted on the first tick.
		intakeCooldown = Math.clamp(input.getIntOr("IntakeCooldown", 0), 0, 164);
		// Transient intake state is reset, so the cache and cursor are rebuilt against the current
		// world.
		inputCache = null;
		cachedInput = null;
		scanCursor = 0;
		failedAttempts = 0;
		refreshAfterLoad = true;
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		if (level instanceof ServerLevel) {
			// Contents drop only on the server, then the slots are cleared so the items cannot be
			// dropped or kept a second time.
			Containers.dropContents(level, pos, inventory);
			inventory.getItems().clear();
		}
		super.preRemoveSideEffects(pos, state);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.miniworkers.buffer_pipe");
	}

	@Override
	public @Nullable AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
		// The menu edits the live inventory directly, so player changes also pass through the
		// commit path.
		return new BufferPipeMenu(id, playerInventory, inventory,
				ContainerLevelAccess.create(level, worldPosition));
	}
}
