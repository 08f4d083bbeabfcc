/*
 * Runs a lumber station's server-side work and stores all of its state: four item containers
 * (saplings, bone meal, output, axe-upgrade card), the target tree, a pending planting spot, a
 * bone meal target, an in-progress cut, and a temporarily blocked worker target. Each tick,
 * serverTick advances the area preview, the owned worker's lifecycle and the blocked-target
 * countdown. It then pauses when the block's ENABLED property is false, advances an active cut
 * through LumberStationWorkService every tick, or otherwise runs a full work cycle once every
 * WORK_INTERVAL_TICKS. The work service reads and changes this state through the public setters,
 * most of which mark the entity dirty only when a value actually changes. getWorkerDirective turns
 * the current status and target into where the worker walks, its animation and its held item.
 */
package com.minetix.miniworkers.blockentity;

import com.minetix.miniworkers.block.LumberStationBlock;
import com.minetix.miniworkers.entity.MiniWorkerApproach;
import com.minetix.miniworkers.entity.MiniWorkerDirective;
import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.MiniWorkerLifecycle;
import com.minetix.miniworkers.entity.MiniWorkerNavigationFeedback;
import com.minetix.miniworkers.entity.MiniWorkerRole;
import com.minetix.miniworkers.entity.MiniWorkerStation;
import com.minetix.miniworkers.entity.MiniWorkerVisualState;
import com.minetix.miniworkers.logic.LumberAxeUpgradeTier;
import com.minetix.miniworkers.logic.LumberStationItemHandler;
import com.minetix.miniworkers.logic.LumberStationWorkService;
import com.minetix.miniworkers.logic.tree.TreePattern;
import com.minetix.miniworkers.logic.tree.TreeSpeciesProfile;
import com.minetix.miniworkers.menu.LumberStationMenu;
import com.minetix.miniworkers.registry.ModBlockEntities;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

public class LumberStationBlockEntity extends BlockEntity implements MenuProvider, MiniWorkerStation, MiniWorkerNavigationFeedback {
	public static final int SAPLING_RESERVE_SIZE = 5;
	public static final int BONE_MEAL_RESERVE_SIZE = 2;

	public static final int OUTPUT_SIZE = 18;
	public static final int AXE_UPGRADE_SIZE = 1;

	/**
	 * Radius bounds and step used by normalizeWorkRadius, so a stored radius is always one of 6,
	 * 8, 10, 12, 14 or 16.
	 */
	public static final int MIN_WORK_RADIUS = 6;
	public static final int DEFAULT_WORK_RADIUS = 10;
	public static final int MAX_WORK_RADIUS = 16;
	public static final int WORK_RADIUS_STEP = 2;
	/**
	 * Only used as the fallback when saved data has no WorkRadius entry; newly placed stations
	 * start at DEFAULT_WORK_RADIUS instead.
	 */
	private static final int LEGACY_WORK_RADIUS = 8;

	/**
	 * Ticks between full work cycles when no cut is in progress; at the standard 20 ticks per
	 * second this is one cycle per second.
	 */
	private static final int WORK_INTERVAL_TICKS = 20;
	/**
	 * With a 10-tick spawn cooldown, tickAreaPreview spawns on ticks 1, 12, 23 and so on up to
	 * 100, giving ten preview bursts per showAreaPreview call.
	 */
	private static final int AREA_PREVIEW_DURATION_TICKS = 100;
	private static final int AREA_PREVIEW_INTERVAL_TICKS = 10;
	/**
	 * Evaluates to max(24, 24 + 8) = 32, which matches getWorkerLeashDistance at MAX_WORK_RADIUS
	 * (ceil(16 * 1.5) + 8 = 32).
	 */
	private static final double WORKER_SEARCH_RADIUS = Math.max(24.0D, Math.ceil(24.0D) + 8.0D);
	/**
	 * Compared squared in isWorkerCloseTo, so a worker counts as close within 6.25 squared blocks
	 * of the target's block center.
	 */
	private static final double WORKER_ACTION_DISTANCE = 2.5D;
	/**
	 * How long a target stays skipped after the worker fails to path to it; counted down once per
	 * server tick by tickBlockedTreeCooldown.
	 */
	private static final int BLOCKED_TREE_COOLDOWN_TICKS = 200;

	/**
	 * Keys that saveAdditional writes and loadAdditional reads; renaming one makes existing saved
	 * stations load that value as its default.
	 */
	private static final String SAPLING_RESERVE_TAG = "SaplingReserve";
	private static final String BONE_MEAL_RESERVE_TAG = "BoneMealReserve";
	private static final String OUTPUT_INVENTORY_TAG = "OutputInventory";
	private static final String AXE_UPGRADE_TAG = "AxeUpgrade";
	private static final String WORK_COOLDOWN_TAG = "WorkCooldown";
	private static final String SCAN_CURSOR_TAG = "ScanCursor";
	private static final String WORK_STATUS_TAG = "WorkStatus";
	private static final String WORK_RADIUS_TAG = "WorkRadius";
	private static final String TARGET_TREE_BASE_TAG = "TargetTreeBase";
	private static final String TARGET_TREE_SPECIES_TAG = "TargetTreeSpecies";
	private static final String TARGET_TREE_PATTERN_TAG = "TargetTreePattern";
	private static final String TARGET_PENDING_REPLANT_TAG = "TargetPendingReplant";
	private static final String BONE_MEAL_COOLDOWN_TAG = "BoneMealCooldown";
	private static final String BONE_MEAL_TARGET_TAG = "BoneMealTarget";
	private static final String BONE_MEAL_SCAN_CURSOR_TAG = "BoneMealScanCursor";
	private static final String CURRENT_CUT_TARGET_TAG = "CurrentCutTarget";
	private static final String CURRENT_CUT_PROGRESS_TAG = "CurrentCutProgress";
	private static final String REQUIRED_CUT_TICKS_TAG = "RequiredCutTicks";
	private static final String BLOCKED_TREE_BASE_TAG = "BlockedTreeBase";
	private static final String BLOCKED_TREE_TICKS_TAG = "BlockedTreeTicks";
	private static final String PENDING_PLANT_ORIGIN_TAG = "PendingPlantOrigin";
	private static final String PENDING_PLANT_SPECIES_TAG = "PendingPlantSpecies";
	private static final String PENDING_PLANT_PATTERN_TAG = "PendingPlantPattern";

	/**
	 * Only supported saplings pass canPlaceItem; setChanged is forwarded so any edit to the
	 * container marks the block entity for saving.
	 */
	private final SimpleContainer saplingReserve = new SimpleContainer(SAPLING_RESERVE_SIZE) {
		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return isSupportedSapling(stack);
		}

		@Override
		public void setChanged() {
			LumberStationBlockEntity.this.setChanged();
		}
	};

	/**
	 * Output slots accept any item; the override only forwards dirty marking to the block entity.
	 */
	private final SimpleContainer outputInventory = new SimpleContainer(OUTPUT_SIZE) {
		@Override
		public void setChanged() {
			LumberStationBlockEntity.this.setChanged();
		}
	};

	/**
	 * Restricted to vanilla bone meal through isBoneMeal, with the same dirty forwarding as the
	 * other containers.
	 */
	private final SimpleContainer boneMealReserve = new SimpleContainer(BONE_MEAL_RESERVE_SIZE) {
		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return LumberStationBlockEntity.isBoneMeal(stack);
		}

		@Override
		public void setChanged() {
			LumberStationBlockEntity.this.setChanged();
		}
	};

	/**
	 * setChanged goes to onAxeUpgradeChanged rather than straight to the block entity, so swapping
	 * the card during a cut also restarts that cut's progress.
	 */
	private final SimpleContainer axeUpgrade = new SimpleContainer(AXE_UPGRADE_SIZE) {
		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return LumberAxeUpgradeTier.isUpgradeCard(stack);
		}

		@Override
		public void setChanged() {
			LumberStationBlockEntity.this.onAxeUpgradeChanged();
		}
	};

	/**
	 * Transfer-API views over the same containers; automationHandler combines the three
	 * non-upgrade views and is what getItemHandler exposes.
	 */
	private final ResourceHandler<ItemResource> saplingReserveHandler = VanillaContainerWrapper.of(this.saplingReserve);
	private final ResourceHandler<ItemResource> boneMealReserveHandler = VanillaContainerWrapper.of(this.boneMealReserve);
	private final ResourceHandler<ItemResource> outputHandler = VanillaContainerWrapper.of(this.outputInventory);
	private final ResourceHandler<ItemResource> automationHandler = new LumberStationItemHandler(this.saplingReserveHandler, this.boneMealReserveHandler, this.outputHandler);
	/**
	 * Tracks the worker entity owned by this station; it is saved and loaded together with the
	 * station's own data.
	 */
	private final MiniWorkerLifecycle workerLifecycle = new MiniWorkerLifecycle();

	/**
	 * Ticks left before the next work cycle; completeCutTarget sets it to zero so the tick after a
	 * finished cut runs a cycle immediately.
	 */
	private int workCooldown;

	/**
	 * Scan position kept for the work service; setWorkRadius resets it and the bone meal cursor to
	 * 0 whenever the radius changes.
	 */
	private int scanCursor;
	private WorkStatus workStatus = WorkStatus.WAITING;
	private int workRadius = DEFAULT_WORK_RADIUS;
	/**
	 * The target tree counts as present only when both base and profile are non-null; see
	 * hasTargetTree.
	 */
	private @Nullable BlockPos targetTreeBase;
	private @Nullable TreeSpeciesProfile targetTreeProfile;
	private TreePattern targetTreePattern = TreePattern.ONE_BY_ONE;
	private boolean targetPendingReplant;
	/**
	 * Decremented by tickBoneMealCooldown and set by resetBoneMealCooldown; bone meal is ready
	 * once it reaches zero.
	 */
	private int boneMealCooldown;
	private int boneMealScanCursor;
	private @Nullable BlockPos boneMealTarget;
	private @Nullable BlockPos currentCutTarget;
	private int currentCutProgress;
	private int requiredCutTicks;
	/**
	 * Last crack stage sent to clients, or -1 when no overlay is shown; it is not saved, so
	 * loading always starts from -1.
	 */
	private int lastBreakStage = -1;
	private @Nullable BlockPos blockedTreeBase;
	private int blockedTreeTicks;
	private @Nullable BlockPos pendingPlantOrigin;
	private @Nullable TreeSpeciesProfile pendingPlantProfile;
	private TreePattern pendingPlantPattern = TreePattern.ONE_BY_ONE;
	/**
	 * Preview timers are not saved, so a reload stops any running preview.
	 */
	private int areaPreviewTicks;
	private int areaPreviewCooldown;

	public LumberStationBlockEntity(BlockPos worldPosition, BlockState blockState) {
		super(ModBlockEntities.LUMBER_STATION.get(), worldPosition, blockState);
	}

	/**
	 * The order matters: bookkeeping runs first and always, then the disabled check, then an
	 * active cut, and a full cycle only as the last resort.
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, LumberStationBlockEntity station) {
		if (level.isClientSide()) {
			return;
		}

		// Preview, worker lifecycle and blocked-target countdown keep running while the station is
		// disabled.
		if (level instanceof ServerLevel serverLevel) {
			station.tickAreaPreview(serverLevel, pos);
			station.tickWorkerLifecycle(serverLevel, pos);
			station.tickBlockedTreeCooldown();
		}

		// While disabled, each tick drops any cut, which also removes its crack overlay, and holds
		// the status at PAUSED.
		if (!state.getValue(LumberStationBlock.ENABLED)) {
			station.clearCurrentCutTarget();
			station.setWorkStatus(WorkStatus.PAUSED);
			return;
		}

		// An active cut is advanced every tick and bypasses workCooldown, so chop durations are
		// measured in real ticks.
		if (station.hasCurrentCutTarget()) {
			station.setWorkStatus(LumberStationWorkService.workCurrentCutTarget(level, station));
			return;
		}

		// After a cycle sets the cooldown to 20, ticks 1 to 19 decrement and return, and tick 20
		// reaches zero and falls through, so cycles run every 20 ticks.
		if (station.workCooldown > 0) {
			station.workCooldown--;
			if (station.workCooldown > 0) {
				return;
			}
		}

		station.workCooldown = WORK_INTERVAL_TICKS;
		station.setWorkStatus(LumberStationWorkService.runWorkCycle(level, pos, station));
	}

	public SimpleContainer getSaplingReserve() {
		return this.saplingReserve;
	}

	public SimpleContainer getOutputInventory() {
		return this.outputInventory;
	}

	public SimpleContainer getBoneMealReserve() {
		return this.boneMealReserve;
	}

	public SimpleContainer getAxeUpgrade() {
		return this.axeUpgrade;
	}

	/**
	 * Reads the tier from the single upgrade slot; its chop duration is what onAxeUpgradeChanged
	 * and loadAdditional use for requiredCutTicks.
	 */
	public LumberAxeUpgradeTier getActiveAxeUpgradeTier() {
		return LumberAxeUpgradeTier.fromStack(this.axeUpgrade.getItem(0));
	}

	public int getChopDurationTicks() {
		return this.getActiveAxeUpgradeTier().getChopDurationTicks();
	}

	public ResourceHandler<ItemResource> getSaplingReserveHandler() {
		return this.saplingReserveHandler;
	}

	public ResourceHandler<ItemResource> getOutputHandler() {
		return this.outputHandler;
	}

	public ResourceHandler<ItemResource> getBoneMealReserveHandler() {
		return this.boneMealReserveHandler;
	}

	public ResourceHandler<ItemResource> getItemHandler() {
		return this.automationHandler;
	}

	public int getScanCursor() {
		return this.scanCursor;
	}

	public void setScanCursor(int scanCursor) {
		if (this.scanCursor != scanCursor) {
			this.scanCursor = scanCursor;
			this.setChanged();
		}
	}

	public int getWorkRadius() {
		return this.workRadius;
	}

	/**
	 * Goes through setWorkRadius, so for example 16 + 2 clamps back to 16, leaves the radius
	 * unchanged and resets nothing.
	 */
	public void adjustWorkRadius(int amount) {
		this.setWorkRadius(this.workRadius + amount);
	}

	/**
	 * Any effective change resets both scan cursors; a request that normalizes to the current
	 * radius does nothing.
	 */
	public void setWorkRadius(int workRadius) {
		int normalized = normalizeWorkRadius(workRadius);
		if (this.workRadius != normalized) {
			this.workRadius = normalized;
			this.scanCursor = 0;
			this.boneMealScanCursor = 0;
			this.setChanged();
		}
	}

	public boolean hasTargetTree() {
		return this.targetTreeBase != null && this.targetTreeProfile != null;
	}

	/**
	 * Throws NullPointerException with this message when no target is set; callers check
	 * hasTargetTree first.
	 */
	public BlockPos getTargetTreeBase() {
		return Objects.requireNonNull(this.targetTreeBase, "Lumber Station has no target tree base");
	}

	public TreeSpeciesProfile getTargetTreeProfile() {
		return Objects.requireNonNull(this.targetTreeProfile, "Lumber Station has no target tree profile");
	}

	public TreePattern getTargetTreePattern() {
		return this.targetTreePattern;
	}

	/**
	 * The replant flag only counts while a full target tree is still stored.
	 */
	public boolean isTargetPendingReplant() {
		return this.hasTargetTree() && this.targetPendingReplant;
	}

	/**
	 * Any difference, including a set replant flag on the same tree, drops the current cut and
	 * clears the replant flag; an identical call changes nothing.
	 */
	public void setTargetTree(BlockPos treeBase, TreeSpeciesProfile profile, TreePattern pattern) {
		if (!treeBase.equals(this.targetTreeBase) || profile != this.targetTreeProfile || pattern != this.targetTreePattern || this.targetPendingReplant) {
			this.clearCurrentCutTarget();
			this.targetTreeBase = treeBase.immutable();
			this.targetTreeProfile = profile;
			this.targetTreePattern = pattern;
			this.targetPendingReplant = false;
			this.setChanged();
		}
	}

	/**
	 * Keeps the base and profile, so getWorkerVisualTarget can send the worker back to the same
	 * base while planting.
	 */
	public void markTargetForReplant() {
		if (this.hasTargetTree() && !this.targetPendingReplant) {
			this.targetPendingReplant = true;
			this.setChanged();
		}
	}

	/**
	 * Also drops any cut and restores the default ONE_BY_ONE pattern.
	 */
	public void clearTargetTree() {
		if (this.targetTreeBase != null || this.targetTreeProfile != null || this.targetPendingReplant) {
			this.clearCurrentCutTarget();
			this.targetTreeBase = null;
			this.targetTreeProfile = null;
			this.targetTreePattern = TreePattern.ONE_BY_ONE;
			this.targetPendingReplant = false;
			this.setChanged();
		}
	}

	public boolean hasPendingPlant() {
		return this.pendingPlantOrigin != null && this.pendingPlantProfile != null;
	}

	public BlockPos getPendingPlantOrigin() {
		return Objects.requireNonNull(this.pendingPlantOrigin, "Lumber Station has no pending plant origin");
	}

	public TreeSpeciesProfile getPendingPlantProfile() {
		return Objects.requireNonNull(this.pendingPlantProfile, "Lumber Station has no pending plant profile");
	}

	public TreePattern getPendingPlantPattern() {
		return this.pendingPlantPattern;
	}

	/**
	 * Stores an immutable copy, so a mutable BlockPos passed in cannot change the stored origin
	 * later.
	 */
	public void setPendingPlant(BlockPos origin, TreeSpeciesProfile profile, TreePattern pattern) {
		if (!origin.equals(this.pendingPlantOrigin) || profile != this.pendingPlantProfile || pattern != this.pendingPlantPattern) {
			this.pendingPlantOrigin = origin.immutable();
			this.pendingPlantProfile = profile;
			this.pendingPlantPattern = pattern;
			this.setChanged();
		}
	}

	public void clearPendingPlant() {
		if (this.pendingPlantOrigin != null || this.pendingPlantProfile != null) {
			this.pendingPlantOrigin = null;
			this.pendingPlantProfile = null;
			this.pendingPlantPattern = TreePattern.ONE_BY_ONE;
			this.setChanged();
		}
	}

	public boolean isBoneMealReady() {
		return this.boneMealCooldown <= 0;
	}

	public int getBoneMealScanCursor() {
		return this.boneMealScanCursor;
	}

	public void setBoneMealScanCursor(int boneMealScanCursor) {
		if (this.boneMealScanCursor != boneMealScanCursor) {
			this.boneMealScanCursor = boneMealScanCursor;
			this.setChanged();
		}
	}

	public void tickBoneMealCooldown() {
		if (this.boneMealCooldown > 0) {
			this.boneMealCooldown--;
			this.setChanged();
		}
	}

	/**
	 * Negative cycle counts are stored as zero, which makes bone meal ready at once.
	 */
	public void resetBoneMealCooldown(int cycles) {
		this.boneMealCooldown = Math.max(0, cycles);
		this.setChanged();
	}

	public @Nullable BlockPos getBoneMealTarget() {
		return this.boneMealTarget;
	}

	public void setBoneMealTarget(BlockPos target) {
		if (!target.equals(this.boneMealTarget)) {
			this.boneMealTarget = target.immutable();
			this.setChanged();
		}
	}

	public void clearBoneMealTarget() {
		if (this.boneMealTarget != null) {
			this.boneMealTarget = null;
			this.setChanged();
		}
	}

	/**
	 * Returns false instead of throwing when the current block state has no ENABLED property.
	 */
	public boolean isEnabled() {
		BlockState state = this.getBlockState();
		return state.hasProperty(LumberStationBlock.ENABLED) && state.getValue(LumberStationBlock.ENABLED);
	}

	public void toggleEnabled() {
		this.setEnabled(!this.isEnabled());
	}

	/**
	 * Server only. Flag 3 both notifies neighbors and sends the change to clients, and the status
	 * is set even when the block state already matched.
	 */
	public void setEnabled(boolean enabled) {
		if (this.level == null || this.level.isClientSide()) {
			return;
		}

		BlockState state = this.getBlockState();
		if (state.getValue(LumberStationBlock.ENABLED) != enabled) {
			this.level.setBlock(this.worldPosition, state.setValue(LumberStationBlock.ENABLED, enabled), 3);
		}
		if (!enabled) {
			this.clearCurrentCutTarget();
		}
		this.setWorkStatus(enabled ? WorkStatus.WAITING : WorkStatus.PAUSED);
	}

	public WorkStatus getWorkStatus() {
		return this.workStatus;
	}

	public void setWorkStatus(WorkStatus workStatus) {
		if (this.workStatus != workStatus) {
			this.workStatus = workStatus;
			this.setChanged();
		}
	}

	@Override
	public MiniWorkerRole getWorkerRole() {
		return MiniWorkerRole.LUMBER;
	}

	@Override
	public boolean isWorkerActive() {
		return this.isEnabled();
	}

	@Override
	public boolean isWorkerOwnedBy(UUID workerUuid) {
		return this.workerLifecycle.isOwnedBy(workerUuid);
	}

	/**
	 * With no target the worker gets an empty target and a DIRECT approach; otherwise it is told
	 * to stand on a safe adjacent block at the same level.
	 */
	@Override
	public MiniWorkerDirective getWorkerDirective() {
		BlockPos target = this.getWorkerVisualTarget();
		return new MiniWorkerDirective(Optional.ofNullable(target), target == null ? MiniWorkerApproach.DIRECT : MiniWorkerApproach.SAFE_ADJACENT_SAME_LEVEL, this.getWorkerVisualState(target), this.getWorkerVisualHeldItem());
	}

	/**
	 * Grows with the work radius: radius 10 gives ceil(15) + 8 = 23, raised to the floor of 24;
	 * radius 12 gives 26; radius 16 gives 32.
	 */
	@Override
	public double getWorkerLeashDistance() {
		return Math.max(24.0D, Math.ceil(this.workRadius * 1.5D) + 8.0D);
	}

	/**
	 * The radius is always normalized to at least 6, so this always yields 4.
	 */
	@Override
	public int getWorkerIdleRange() {
		return Math.min(4, this.workRadius);
	}

	/**
	 * Marks whatever the worker was heading for (tree base, planting spot or bone meal target) as
	 * blocked for 200 ticks. The target tree is dropped only when a cut was in progress, and
	 * setChanged is needed because the fields are written directly.
	 */
	@Override
	public void onWorkerNavigationFailed() {
		BlockPos blockedTarget = this.getWorkerVisualTarget();
		if (blockedTarget == null) {
			return;
		}

		this.blockedTreeBase = blockedTarget.immutable();
		this.blockedTreeTicks = BLOCKED_TREE_COOLDOWN_TICKS;
		if (this.hasCurrentCutTarget()) {
			this.clearTargetTree();
		}
		this.setWorkStatus(WorkStatus.WORKER_BLOCKED);
		this.setChanged();
	}

	public boolean hasCurrentCutTarget() {
		return this.currentCutTarget != null;
	}

	public @Nullable BlockPos getCurrentCutTarget() {
		return this.currentCutTarget;
	}

	public int getCurrentCutProgress() {
		return this.currentCutProgress;
	}

	public int getRequiredCutTicks() {
		return this.requiredCutTicks;
	}

	/**
	 * Clears the previous cut first so its overlay is removed. Required ticks are at least 1,
	 * which keeps the division in updateBreakProgress defined.
	 */
	public void startCutTarget(BlockPos target, int requiredTicks) {
		this.clearCurrentCutTarget();
		this.currentCutTarget = target.immutable();
		this.currentCutProgress = 0;
		this.requiredCutTicks = Math.max(1, requiredTicks);
		this.setChanged();
	}

	/**
	 * Not capped here; the caller decides when progress reaches requiredCutTicks.
	 */
	public void incrementCutProgress() {
		this.currentCutProgress++;
		this.setChanged();
	}

	/**
	 * Keeps the target and required ticks, only restarting progress and removing any shown
	 * overlay.
	 */
	public void resetCutProgress() {
		if (this.currentCutProgress != 0 || this.lastBreakStage >= 0) {
			this.clearBreakProgress();
			this.currentCutProgress = 0;
			this.setChanged();
		}
	}

	public void completeCutTarget() {
		this.clearCurrentCutTarget();
		this.workCooldown = 0;
	}

	/**
	 * Runs the overlay clear before nulling the target, because clearBreakProgress needs the
	 * target position to address the overlay.
	 */
	public void clearCurrentCutTarget() {
		if (this.currentCutTarget != null || this.currentCutProgress != 0 || this.requiredCutTicks != 0) {
			this.clearBreakProgress();
			this.currentCutTarget = null;
			this.currentCutProgress = 0;
			this.requiredCutTicks = 0;
			this.setChanged();
		}
	}

	/**
	 * The stage scales progress to 0..9, for example 13 of 40 ticks gives 130 / 40 = 3. A packet
	 * is sent only when the stage changes.
	 */
	public void updateBreakProgress() {
		if (this.level instanceof ServerLevel serverLevel && this.currentCutTarget != null && this.requiredCutTicks > 0) {
			int stage = Math.min(9, this.currentCutProgress * 10 / this.requiredCutTicks);
			if (stage != this.lastBreakStage) {
				serverLevel.destroyBlockProgress(this.getBreakerId(), this.currentCutTarget, stage);
				this.lastBreakStage = stage;
			}
		}
	}

	/**
	 * Stage -1 removes the crack overlay; lastBreakStage is reset even when no packet could be
	 * sent.
	 */
	public void clearBreakProgress() {
		if (this.level instanceof ServerLevel serverLevel && this.currentCutTarget != null && this.lastBreakStage >= 0) {
			serverLevel.destroyBlockProgress(this.getBreakerId(), this.currentCutTarget, -1);
		}
		this.lastBreakStage = -1;
	}

	/**
	 * Distance is measured to the target tree's base, not to the block currently being cut.
	 */
	public boolean isWorkerReadyToChop() {
		return this.hasTargetTree() && this.hasCurrentCutTarget() && this.isWorkerCloseTo(this.getTargetTreeBase(), WORKER_ACTION_DISTANCE);
	}

	public boolean isTreeTemporarilyBlocked(BlockPos treeBase) {
		return this.isWorkerTargetTemporarilyBlocked(treeBase);
	}

	public boolean isWorkerTargetTemporarilyBlocked(BlockPos target) {
		return this.blockedTreeTicks > 0 && target.equals(this.blockedTreeBase);
	}

	public boolean isWorkerCloseToActionTarget(BlockPos target) {
		return this.isWorkerCloseTo(target, WORKER_ACTION_DISTANCE);
	}

	/**
	 * Restarts the full 100-tick preview, with the first burst on the next tick.
	 */
	public void showAreaPreview() {
		this.areaPreviewTicks = AREA_PREVIEW_DURATION_TICKS;
		this.areaPreviewCooldown = 0;
	}

	public static boolean isSupportedSapling(ItemStack stack) {
		return TreeSpeciesProfile.isSupportedSapling(stack);
	}

	public static boolean isBoneMeal(ItemStack stack) {
		return stack.is(Items.BONE_MEAL);
	}

	public static boolean isLumberAxeUpgrade(ItemStack stack) {
		return LumberAxeUpgradeTier.isUpgradeCard(stack);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.miniworkers.lumber_station");
	}

	@Override
	public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new LumberStationMenu(containerId, inventory, this);
	}

	/**
	 * Containers are emptied first so that slots missing from the saved item list end up empty
	 * instead of keeping earlier contents.
	 */
	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);

		this.saplingReserve.clearContent();
		this.boneMealReserve.clearContent();
		this.outputInventory.clearContent();

		this.axeUpgrade.clearContent();
		ContainerHelper.loadAllItems(input.childOrEmpty(SAPLING_RESERVE_TAG), this.saplingReserve.getItems());
		ContainerHelper.loadAllItems(input.childOrEmpty(BONE_MEAL_RESERVE_TAG), this.boneMealReserve.getItems());
		ContainerHelper.loadAllItems(input.childOrEmpty(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());

		ContainerHelper.loadAllItems(input.childOrEmpty(AXE_UPGRADE_TAG), this.axeUpgrade.getItems());
		this.workCooldown = input.getIntOr(WORK_COOLDOWN_TAG, 0);
		this.scanCursor = input.getIntOr(SCAN_CURSOR_TAG, 0);
		// Unknown status ids fall back to WAITING through WorkStatus.byId.
		this.workStatus = WorkStatus.byId(input.getIntOr(WORK_STATUS_TAG, WorkStatus.WAITING.getId()));
		this.workRadius = normalizeWorkRadius(input.getIntOr(WORK_RADIUS_TAG, LEGACY_WORK_RADIUS));
		this.targetTreeBase = null;
		this.targetTreeProfile = null;
		this.targetTreePattern = TreePattern.ONE_BY_ONE;
		this.targetPendingReplant = false;
		// The target is restored only when the species id maps to a known profile; otherwise the
		// station loads with no target tree.
		input.getLong(TARGET_TREE_BASE_TAG).ifPresent(encodedBase -> {
			TreeSpeciesProfile profile = TreeSpeciesProfile.byId(input.getIntOr(TARGET_TREE_SPECIES_TAG, -1));
			if (profile != null) {
				this.targetTreeBase = BlockPos.of(encodedBase);
				this.targetTreeProfile = profile;
				this.targetTreePattern = TreePattern.byId(input.getIntOr(TARGET_TREE_PATTERN_TAG, 0));
				this.targetPendingReplant = input.getBooleanOr(TARGET_PENDING_REPLANT_TAG, false);
			}
		});
		this.boneMealCooldown = Math.max(0, input.getIntOr(BONE_MEAL_COOLDOWN_TAG, 0));
		this.boneMealScanCursor = Math.max(0, input.getIntOr(BONE_MEAL_SCAN_CURSOR_TAG, 0));
		this.boneMealTarget = input.getLong(BONE_MEAL_TARGET_TAG).map(BlockPos::of).orElse(null);
		this.currentCutTarget = input.getLong(CURRENT_CUT_TARGET_TAG).map(BlockPos::of).orElse(null);
		this.currentCutProgress = Math.max(0, input.getIntOr(CURRENT_CUT_PROGRESS_TAG, 0));
		this.requiredCutTicks = Math.max(0, input.getIntOr(REQUIRED_CUT_TICKS_TAG, 0));
		// A cut survives only with a target tree and positive required ticks. If the saved
		// duration differs from the current tier, for example 40 saved against 30 now, progress
		// restarts at 0 with 30.
		if (this.currentCutTarget == null || !this.hasTargetTree() || this.requiredCutTicks <= 0) {
			this.currentCutTarget = null;
			this.currentCutProgress = 0;
			this.requiredCutTicks = 0;
		} else if (this.requiredCutTicks != this.getChopDurationTicks()) {
			this.currentCutProgress = 0;
			this.requiredCutTicks = this.getChopDurationTicks();
		} else {
			this.currentCutProgress = Math.min(this.currentCutProgress, this.requiredCutTicks);
		}
		// The overlay state is not saved, so it starts fresh and the next updateBreakProgress
		// resends the stage.
		this.lastBreakStage = -1;
		this.blockedTreeBase = input.getLong(BLOCKED_TREE_BASE_TAG).map(BlockPos::of).orElse(null);
		this.blockedTreeTicks = Math.max(0, input.getIntOr(BLOCKED_TREE_TICKS_TAG, 0));
		// A zero countdown means nothing is blocked, so the stale position is discarded.
		if (this.blockedTreeTicks == 0) {
			this.blockedTreeBase = null;
		}
		this.pendingPlantOrigin = null;
		this.pendingPlantProfile = null;
		this.pendingPlantPattern = TreePattern.ONE_BY_ONE;
		input.getLong(PENDING_PLANT_ORIGIN_TAG).ifPresent(encodedOrigin -> {
			TreeSpeciesProfile profile = TreeSpeciesProfile.byId(input.getIntOr(PENDING_PLANT_SPECIES_TAG, -1));
			if (profile != null) {
				this.pendingPlantOrigin = BlockPos.of(encodedOrigin);
				this.pendingPlantProfile = profile;
				this.pendingPlantPattern = TreePattern.byId(input.getIntOr(PENDING_PLANT_PATTERN_TAG, 0));
			}
		});
		this.workerLifecycle.load(input);

		// A disabled block always loads as PAUSED, whatever status was saved.
		if (!this.isEnabled()) {
			this.workStatus = WorkStatus.PAUSED;
		}
	}

	/**
	 * Optional values are written only when present, and loadAdditional reads each missing key as
	 * absent.
	 */
	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		ContainerHelper.saveAllItems(output.child(SAPLING_RESERVE_TAG), this.saplingReserve.getItems());
		ContainerHelper.saveAllItems(output.child(BONE_MEAL_RESERVE_TAG), this.boneMealReserve.getItems());
		ContainerHelper.saveAllItems(output.child(OUTPUT_INVENTORY_TAG), this.outputInventory.getItems());

		ContainerHelper.saveAllItems(output.child(AXE_UPGRADE_TAG), this.axeUpgrade.getItems());
		output.putInt(WORK_COOLDOWN_TAG, this.workCooldown);
		output.putInt(SCAN_CURSOR_TAG, this.scanCursor);
		output.putInt(WORK_STATUS_TAG, this.workStatus.getId());
		output.putInt(WORK_RADIUS_TAG, this.workRadius);
		if (this.hasTargetTree()) {
			output.putLong(TARGET_TREE_BASE_TAG, this.getTargetTreeBase().asLong());
			output.putInt(TARGET_TREE_SPECIES_TAG, this.getTargetTreeProfile().getId());
			output.putInt(TARGET_TREE_PATTERN_TAG, this.targetTreePattern.getId());
			output.putBoolean(TARGET_PENDING_REPLANT_TAG, this.targetPendingReplant);
		}
		output.putInt(BONE_MEAL_COOLDOWN_TAG, this.boneMealCooldown);
		output.putInt(BONE_MEAL_SCAN_CURSOR_TAG, this.boneMealScanCursor);
		if (this.boneMealTarget != null) {
			output.putLong(BONE_MEAL_TARGET_TAG, this.boneMealTarget.asLong());
		}
		if (this.currentCutTarget != null) {
			output.putLong(CURRENT_CUT_TARGET_TAG, this.currentCutTarget.asLong());
		}
		output.putInt(CURRENT_CUT_PROGRESS_TAG, this.currentCutProgress);
		output.putInt(REQUIRED_CUT_TICKS_TAG, this.requiredCutTicks);
		// Blocked data is written only while the countdown is running, matching the zero check on
		// load.
		if (this.blockedTreeBase != null && this.blockedTreeTicks > 0) {
			output.putLong(BLOCKED_TREE_BASE_TAG, this.blockedTreeBase.asLong());
			output.putInt(BLOCKED_TREE_TICKS_TAG, this.blockedTreeTicks);
		}
		if (this.hasPendingPlant()) {
			output.putLong(PENDING_PLANT_ORIGIN_TAG, this.getPendingPlantOrigin().asLong());
			output.putInt(PENDING_PLANT_SPECIES_TAG, this.getPendingPlantProfile().getId());
			output.putInt(PENDING_PLANT_PATTERN_TAG, this.pendingPlantPattern.getId());
		}
		this.workerLifecycle.save(output);
	}

	/**
	 * Clears the cut first to remove its overlay, then on the server removes the owned worker
	 * within 32 blocks and drops all four containers at the station.
	 */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		this.clearCurrentCutTarget();
		if (this.level != null && !this.level.isClientSide()) {
			if (this.level instanceof ServerLevel serverLevel) {
				this.workerLifecycle.remove(serverLevel, pos, this.getWorkerRole(), WORKER_SEARCH_RADIUS);
			}
			Containers.dropContents(this.level, pos, this.saplingReserve);
			Containers.dropContents(this.level, pos, this.boneMealReserve);
			Containers.dropContents(this.level, pos, this.outputInventory);
			Containers.dropContents(this.level, pos, this.axeUpgrade);
		}
		super.preRemoveSideEffects(pos, state);
	}

	/**
	 * Counts down even between bursts; the cooldown makes each spawn wait 10 extra ticks.
	 */
	private void tickAreaPreview(ServerLevel level, BlockPos pos) {
		if (this.areaPreviewTicks <= 0) {
			return;
		}

		this.areaPreviewTicks--;
		if (this.areaPreviewCooldown > 0) {
			this.areaPreviewCooldown--;
			return;
		}

		this.areaPreviewCooldown = AREA_PREVIEW_INTERVAL_TICKS;
		LumberStationWorkService.spawnAreaPreview(level, pos, this.workRadius);
	}

	/**
	 * Cutting and moving to a tree point at the tree base. Planting prefers the tree awaiting
	 * replant over a pending plant, and growing uses the bone meal target; any other status gives
	 * null.
	 */
	private @Nullable BlockPos getWorkerVisualTarget() {
		if ((this.workStatus == WorkStatus.CUTTING_TREE || this.workStatus == WorkStatus.MOVING_TO_TREE) && this.hasTargetTree()) {
			return this.getTargetTreeBase();
		}
		if (this.workStatus == WorkStatus.PLANTING || this.workStatus == WorkStatus.MOVING_TO_PLANT) {
			if (this.isTargetPendingReplant()) {
				return this.getTargetTreeBase();
			}
			if (this.hasPendingPlant()) {
				return this.getPendingPlantOrigin();
			}
		}
		return this.workStatus == WorkStatus.GROWING || this.workStatus == WorkStatus.MOVING_TO_BONE_MEAL ? this.boneMealTarget : null;
	}

	/**
	 * The worker is shown idle until it is within the action distance of the target, even while
	 * the station is cutting or planting.
	 */
	private MiniWorkerVisualState getWorkerVisualState(@Nullable BlockPos target) {
		if (target == null || !this.isWorkerCloseTo(target, WORKER_ACTION_DISTANCE)) {
			return MiniWorkerVisualState.IDLE;
		}

		return switch (this.workStatus) {
			case CUTTING_TREE -> MiniWorkerVisualState.CHOP;
			case PLANTING, GROWING -> MiniWorkerVisualState.PLANT;
			default -> MiniWorkerVisualState.IDLE;
		};
	}

	/**
	 * The held item follows the status alone, so it is shown while the worker is still walking
	 * toward the target.
	 */
	private ItemStack getWorkerVisualHeldItem() {
		return switch (this.workStatus) {
			case CUTTING_TREE, MOVING_TO_TREE -> new ItemStack(this.getActiveAxeUpgradeTier().getVisualAxe());
			case PLANTING, MOVING_TO_PLANT -> this.getWorkerSaplingVisualItem();
			case GROWING, MOVING_TO_BONE_MEAL -> new ItemStack(Items.BONE_MEAL);
			default -> ItemStack.EMPTY;
		};
	}

	/**
	 * Prefers the target tree's species and falls back to the pending plant; with neither, nothing
	 * is held.
	 */
	private ItemStack getWorkerSaplingVisualItem() {
		TreeSpeciesProfile profile = this.targetTreeProfile;
		if (profile == null && this.hasPendingPlant()) {
			profile = this.getPendingPlantProfile();
		}
		return profile == null ? ItemStack.EMPTY : new ItemStack(profile.getSaplingItem());
	}

	/**
	 * Measures squared distance to the target block's center, and is false on the client or when
	 * no living owned worker is found.
	 */
	private boolean isWorkerCloseTo(BlockPos target, double distance) {
		if (this.level instanceof ServerLevel serverLevel) {
			MiniWorkerEntity worker = this.workerLifecycle.findOwnedWorker(serverLevel, this.worldPosition, this.getWorkerRole());
			return worker != null && worker.isAlive() && worker.distanceToSqr(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D) <= distance * distance;
		}
		return false;
	}

	/**
	 * setChanged is called only when the lifecycle reports that its state changed.
	 */
	private void tickWorkerLifecycle(ServerLevel level, BlockPos stationPos) {
		if (this.workerLifecycle.tick(level, stationPos, this.getWorkerRole(), WORKER_SEARCH_RADIUS)) {
			this.setChanged();
		}
	}

	/**
	 * The blocked position is cleared exactly when the countdown reaches zero, which also allows
	 * it to be targeted again.
	 */
	private void tickBlockedTreeCooldown() {
		if (this.blockedTreeTicks <= 0) {
			return;
		}

		this.blockedTreeTicks--;
		if (this.blockedTreeTicks == 0) {
			this.blockedTreeBase = null;
			this.setChanged();
		}
	}

	/**
	 * Runs on any edit to the upgrade slot. An active cut restarts at zero with the new tier's
	 * duration, and the station is always marked dirty.
	 */
	private void onAxeUpgradeChanged() {
		if (this.currentCutTarget != null) {
			this.clearBreakProgress();
			this.currentCutProgress = 0;
			this.requiredCutTicks = this.getChopDurationTicks();
		}
		this.setChanged();
	}

	/**
	 * The overlay is keyed by this id, so each station updates and removes only its own crack
	 * overlay.
	 */
	private int getBreakerId() {
		return this.worldPosition.hashCode();
	}

	/**
	 * The ids are saved, so reordering constants is fine but renumbering an id changes how
	 * existing saves load.
	 */
	public enum WorkStatus {
		CUTTING_TREE(0),
		PAUSED(1),
		OUTPUT_FULL(2),
		NEED_SAPLINGS(3),
		WAITING(4),
		PLANTING(5),
		COLLECTING(6),
		GROWING(7),
		GROWTH_BLOCKED(8),
		NEED_BONE_MEAL(9),
		MOVING_TO_TREE(10),
		WORKER_BLOCKED(11),
		MOVING_TO_PLANT(12),
		MOVING_TO_BONE_MEAL(13);

		private final int id;

		WorkStatus(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}

		/**
		 * Linear search over the constants; any unmatched id returns WAITING.
		 */
		public static WorkStatus byId(int id) {
			for (WorkStatus status : values()) {
				if (status.id == id) {
					return status;
				}
			}
			return WAITING;
		}
	}

	/**
	 * Clamps to 6..16, then rounds to the nearest 2-block step above 6: 9 gives (9 - 6) / 2 = 1.5,
	 * rounded to 2, so 10; 7 gives 8; 20 gives 16; 3 gives 6.
	 */
	private static int normalizeWorkRadius(int radius) {
		int clamped = Math.max(MIN_WORK_RADIUS, Math.min(MAX_WORK_RADIUS, radius));
		int steps = Math.round((clamped - MIN_WORK_RADIUS) / (float) WORK_RADIUS_STEP);
		return MIN_WORK_RADIUS + steps * WORK_RADIUS_STEP;
	}
}
