package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.FishingStationBlockEntity;
import com.minetix.miniworkers.logic.FishingWaterResolver;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Menu slot order is the rod slot at index 0, the output grid at 1-18 and the player inventory
 * from 19 onward; quickMoveStack indexes slots by these positions.
 */
public class FishingStationMenu extends AbstractContainerMenu {
	public static final int TOGGLE_ENABLED_BUTTON_ID = 0;
	public static final int SHOW_WATER_BUTTON_ID = 1;

	private static final int ROD_SLOT = 0;
	private static final int OUTPUT_START = 1;
	/**
	 * This must equal 1 rod slot plus 18 output slots; adding a station slot without raising it
	 * would route shift-clicks into the wrong ranges.
	 */
	private static final int PLAYER_INVENTORY_START = 19;

	private final Container rodInventory;
	private final Container outputInventory;
	private final ContainerLevelAccess access;
	@Nullable
	private final FishingStationBlockEntity blockEntity;
	private final DataSlot enabledSlot;
	private final DataSlot statusSlot;
	private final DataSlot waterStatusSlot;
	private final DataSlot progressSlot;

	/**
	 * Client-side menu constructor.
	 */
	public FishingStationMenu(int containerId, Inventory playerInventory) {
		// The container sizes must match the server's checks (1 rod slot, 18 output slots) so slot
		// indices line up when contents sync to the client.
		this(containerId, playerInventory, new SimpleContainer(1), new SimpleContainer(18), ContainerLevelAccess.NULL, null);
	}

	/**
	 * Server-side menu constructor.
	 */
	public FishingStationMenu(int containerId, Inventory playerInventory, FishingStationBlockEntity station) {
		this(
			containerId,
			playerInventory,
			station.getRodInventory(),
			station.getOutputInventory(),
			ContainerLevelAccess.create(station.getLevel(), station.getBlockPos()),
			station
		);
	}

	/**
	 * Creates a menu from resolved block-entity inventories.
	 */
	private FishingStationMenu(
		int containerId,
		Inventory playerInventory,
		Container rodInventory,
		Container outputInventory,
		ContainerLevelAccess access,
		@Nullable FishingStationBlockEntity blockEntity
	) {
		super(ModMenus.FISHING_STATION.get(), containerId);
		this.checkContainerSize(rodInventory, 1);
		this.checkContainerSize(outputInventory, 18);
		this.rodInventory = rodInventory;
		this.outputInventory = outputInventory;
		this.access = access;
		this.blockEntity = blockEntity;
		// The data slots are registered in a fixed order, and the client reads them back in that
		// same order, so both sides must add them identically.
		this.enabledSlot = this.addDataSlot(createEnabledSlot(blockEntity));
		this.statusSlot = this.addDataSlot(createStatusSlot(blockEntity));
		this.waterStatusSlot = this.addDataSlot(createWaterStatusSlot(blockEntity));
		this.progressSlot = this.addDataSlot(createProgressSlot(blockEntity));

		this.addSlot(new FishingRodSlot(rodInventory, ROD_SLOT, 10, 71));

		for (int slot = 0; slot < 18; slot++) {
			// The 18 output slots form two rows of nine at 18-pixel spacing; slot 10, for example,
			// lands at x 30 + 1*18 = 48 and y 71 + 18 = 89.
			this.addSlot(new OutputSlot(outputInventory, slot, 30 + (slot % 9) * 18, 71 + (slot / 9) * 18));
		}

		this.addStandardInventorySlots(playerInventory, 26, 127);
	}

	/**
	 * Shift-click routing between fishing rod slot, output grid, and player inventory.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		if (slotIndex < 0 || slotIndex >= this.slots.size()) {
			return ItemStack.EMPTY;
		}

		Slot slot = this.slots.get(slotIndex);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}

		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();

		if (slotIndex < PLAYER_INVENTORY_START) {
			// Items moved out of the station fill the player inventory from the end first, because
			// the final argument is true.
			if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else {
			// A compatible rod first tries the single rod slot, and any remainder falls through to
			// the output range below.
			if (FishingStationBlockEntity.isCompatibleFishingRod(stack)) {
				this.moveItemStackTo(stack, ROD_SLOT, ROD_SLOT + 1, false);
			}
			// The output grid is read-only for players, so a leftover stack stays where it was
			// and the method returns EMPTY.
			if (!stack.isEmpty()) {
				return ItemStack.EMPTY;
			}
		}

		if (stack.isEmpty()) {
			// setByPlayer clears the source slot so that slot-change callbacks fire; a partial
			// move only marks the slot as changed.
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}

		return original;
	}

	/**
	 * Verifies that the player can still use the fishing station block.
	 */
	@Override
	public boolean stillValid(Player player) {
		return stillValid(this.access, player, ModBlocks.FISHING_STATION.get());
	}

	/**
	 * Handles toggle and preview buttons sent from the client.
	 */
	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		// Client menus have no block entity, so button presses only take effect on the server, and
		// only while the player is still in range.
		if (this.blockEntity == null || !this.stillValid(player)) {
			return false;
		}

		if (buttonId == TOGGLE_ENABLED_BUTTON_ID) {
			this.blockEntity.toggleEnabled();
			return true;
		}

		if (buttonId == SHOW_WATER_BUTTON_ID) {
			this.blockEntity.showWaterPreview();
			return true;
		}

		return false;
	}

	/**
	 * Returns whether fishing is currently enabled.
	 */
	public boolean isEnabled() {
		return this.enabledSlot.get() != 0;
	}

	/**
	 * Returns the resolved fishing station status.
	 */
	public FishingStationBlockEntity.FishingStatus getStatus() {
		return FishingStationBlockEntity.FishingStatus.byId(this.statusSlot.get());
	}

	/**
	 * Returns the resolved fishing water status.
	 */
	public FishingWaterResolver.FishingWaterStatus getWaterStatus() {
		return FishingWaterResolver.FishingWaterStatus.byId(this.waterStatusSlot.get());
	}

	/**
	 * Returns the current catch progress percentage.
	 */
	public int getCatchProgress() {
		// The synced value is clamped to 0-100 so the screen never draws a bar outside that range.
		return Math.clamp(this.progressSlot.get(), 0, 100);
	}

	/**
	 * Stops all screen-open notifications when the menu closes.
	 */
	@Override
	public void removed(Player player) {
		super.removed(player);
		// The rod and output containers are told the viewer has closed the menu, pairing with the
		// open notification for the same player.
		this.rodInventory.stopOpen(player);
		this.outputInventory.stopOpen(player);
	}

	/**
	 * Returns an enabled-flag data slot that preserves standalone behavior.
	 */
	private static DataSlot createEnabledSlot(@Nullable FishingStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			// Client menus get plain standalone slots that only hold what the server sends.
			return DataSlot.standalone();
		}

		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.isEnabled() ? 1 : 0;
			}

			@Override
			public void set(int value) {
				blockEntity.setEnabled(value != 0);
			}
		};
	}

	/**
	 * Returns a read-only data slot backed by the current fishing status.
	 */
	private static DataSlot createStatusSlot(@Nullable FishingStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			return DataSlot.standalone();
		}

		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.getStatus().getId();
			}

			@Override
			public void set(int value) {
			}
		};
	}

	/**
	 * Returns a read-only data slot backed by the current fishing water status.
	 */
	private static DataSlot createWaterStatusSlot(@Nullable FishingStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			return DataSlot.standalone();
		}

		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.getWaterStatus().getId();
			}

			@Override
			public void set(int value) {
			}
		};
	}

	/**
	 * Returns a read-only data slot backed by the current catch progress.
	 */
	private static DataSlot createProgressSlot(@Nullable FishingStationBlockEntity blockEntity) {
		if (blockEntity == null) {
			return DataSlot.standalone();
		}

		return new DataSlot() {
			@Override
			public int get() {
				return blockEntity.getCatchProgress();
			}

			@Override
			public void set(int value) {
			}
		};
	}

	/**
	 * Slot accepting only one compatible fishing rod.
	 */
	private static final class FishingRodSlot extends Slot {
		/**
		 * Creates the fishing rod slot.
		 */
		private FishingRodSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}

		/**
		 * Accepts only compatible fishing rods.
		 */
		@Override
		public boolean mayPlace(ItemStack stack) {
			return FishingStationBlockEntity.isCompatibleFishingRod(stack);
		}

		/**
		 * Limits the fishing rod stack to one item.
		 */
		@Override
		public int getMaxStackSize() {
			return 1;
		}
	}

	/**
	 * Read-only slot for automated fishing loot.
	 */
	private static final class OutputSlot extends Slot {
		/**
		 * Creates an automated-loot output slot.
		 */
		private OutputSlot(Container container, int slot, int x, int y) {
			super(container, slot, x, y);
		}

		/**
		 * Prevents players from filling the automation output inventory manually.
		 */
		@Override
		public boolean mayPlace(ItemStack stack) {
			return false;
		}
	}
}
