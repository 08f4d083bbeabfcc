/*
 * Drives the container screen of a mining station. The server-side constructor connects the block
 * entity's four inventories and live state to the menu. The client-side constructor builds empty
 * containers of the same sizes, which container sync then fills. Fourteen data slots carry the
 * enabled flag, work status, area size, depths, tier, upgrade support, lock state and quarry
 * progress, and the client reads them through the getters. Both constructors go through one
 * private constructor, so the data slots are registered in the same order on each side. Slot
 * visibility and placement follow the synced upgrade-support flag, and screen buttons arrive
 * through clickMenuButton, which acts only when a block entity is present.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.registry.ModMenus;

import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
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

public class MiningStationMenu extends AbstractContainerMenu {
    /**
     * Button ids sent by the screen and dispatched in clickMenuButton; any other id is rejected
     * there with false.
     */
    public static final int TOGGLE_ENABLED_BUTTON_ID = 0;
    public static final int SHOW_AREA_BUTTON_ID = 1;
    public static final int CLEAR_AREA_BUTTON_ID = 2;
    public static final int SHOW_PROBLEM_BUTTON_ID = 3;
    public static final int LOCK_AREA_BUTTON_ID = 4;

    /**
     * Counts of reserve slots shown in the menu; they also set the container sizes the constructor
     * checks.
     */
    public static final int TORCH_RESERVE_VISIBLE_SLOTS = 1;
    public static final int SUPPORT_RESERVE_VISIBLE_SLOTS = 2;

    /**
     * Menu slot indices follow the order slots are added: torch 0, supports 1 to 2, output 3 to
     * 38, upgrade 39, and the player's inventory from 40 on. quickMoveStack uses these as
     * moveItemStackTo ranges, so changing a visible-slot count shifts every later index.
     */
    private static final int TORCH_RESERVE_START = 0;
    private static final int SUPPORT_RESERVE_START = TORCH_RESERVE_START + TORCH_RESERVE_VISIBLE_SLOTS;
    private static final int OUTPUT_START = SUPPORT_RESERVE_START + SUPPORT_RESERVE_VISIBLE_SLOTS;
    public static final int MINING_UPGRADE_SLOT = OUTPUT_START + 36;
    private static final int PLAYER_INVENTORY_START = MINING_UPGRADE_SLOT + 1;

    private final Container torchReserve;
    private final Container supportReserve;
    private final Container outputInventory;
    private final Container miningUpgrade;
    private final ContainerLevelAccess access;
    /**
     * Null on the client copy of the menu; clickMenuButton returns false at once when it is null.
     */
    private final @Nullable MiningStationBlockEntity blockEntity;
    /**
     * On the server each data slot reads the block entity; on the client it holds the last synced
     * value.
     */
    private final DataSlot enabledSlot;
    private final DataSlot statusSlot;
    private final DataSlot areaWidthSlot;
    private final DataSlot areaLengthSlot;
    private final DataSlot currentYSlot;
    private final DataSlot minYSlot;
    private final DataSlot areaStatusSlot;
    private final DataSlot tierSlot;
    private final DataSlot supportsUpgradeSlot;
    private final DataSlot maxAreaSizeSlot;
    private final DataSlot minerMovementStatusSlot;
    private final DataSlot areaLockedSlot;
    private final DataSlot quarrySurfaceYSlot;
    private final DataSlot quarryProgressSlot;

    /**
     * Client-side constructor: containers of exactly the checked sizes and a NULL level access, so
     * stillValid always passes here and button clicks do nothing.
     */
    public MiningStationMenu(int containerId, Inventory playerInventory) {
        this(
                containerId,
                playerInventory,
                new SimpleContainer(TORCH_RESERVE_VISIBLE_SLOTS),
                new SimpleContainer(SUPPORT_RESERVE_VISIBLE_SLOTS),
                new SimpleContainer(36),
                new SimpleContainer(1),
                ContainerLevelAccess.NULL,
                null
        );
    }

    /**
     * Server-side constructor: uses the block entity's own containers, so items moved in the menu
     * land directly in the station, and binds level access to its position for the distance check.
     */
    public MiningStationMenu(int containerId, Inventory playerInventory, MiningStationBlockEntity blockEntity) {
        this(
                containerId,
                playerInventory,
                blockEntity.getTorchReserve(),
                blockEntity.getSupportReserve(),
                blockEntity.getOutputInventory(),
                blockEntity.getMiningUpgrade(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()),
                blockEntity
        );
    }

    private MiningStationMenu(
            int containerId,
            Inventory playerInventory,
            Container torchReserve,
            Container supportReserve,
            Container outputInventory,
            Container miningUpgrade,
            ContainerLevelAccess access,
            @Nullable MiningStationBlockEntity blockEntity
    ) {
        super(ModMenus.MINING_STATION.get(), containerId);

        // checkContainerSize throws if a container is smaller than the given count, so a wrongly
        // sized inventory fails when the menu opens rather than on a later slot access.
        checkContainerSize(torchReserve, TORCH_RESERVE_VISIBLE_SLOTS);
        checkContainerSize(supportReserve, SUPPORT_RESERVE_VISIBLE_SLOTS);
        checkContainerSize(outputInventory, 36);
        checkContainerSize(miningUpgrade, 1);

        this.torchReserve = torchReserve;
        this.supportReserve = supportReserve;
        this.outputInventory = outputInventory;
        this.miningUpgrade = miningUpgrade;
        this.access = access;
        this.blockEntity = blockEntity;
        // Data slots are matched between server and client by registration index, so this order
        // must stay the same on both sides.
        this.enabledSlot = addDataSlot(createEnabledSlot(blockEntity));
        this.statusSlot = addDataSlot(createStatusSlot(blockEntity));
        this.areaWidthSlot = addDataSlot(createAreaWidthSlot(blockEntity));
        this.areaLengthSlot = addDataSlot(createAreaLengthSlot(blockEntity));
        this.currentYSlot = addDataSlot(createCurrentYSlot(blockEntity));
        this.minYSlot = addDataSlot(createMinYSlot(blockEntity));
        this.areaStatusSlot = addDataSlot(createAreaStatusSlot(blockEntity));
        this.tierSlot = addDataSlot(createTierSlot(blockEntity));
        this.supportsUpgradeSlot = addDataSlot(createSupportsUpgradeSlot(blockEntity));
        this.maxAreaSizeSlot = addDataSlot(createMaxAreaSizeSlot(blockEntity));
        this.minerMovementStatusSlot = addDataSlot(createMinerMovementStatusSlot(blockEntity));
        this.areaLockedSlot = addDataSlot(createAreaLockedSlot(blockEntity));
        this.quarrySurfaceYSlot = addDataSlot(createQuarrySurfaceYSlot(blockEntity));
        this.quarryProgressSlot = addDataSlot(createQuarryProgressSlot(blockEntity));

        // The torch slot is active only while the station does not take upgrade cards. The lambda
        // re-reads the synced flag on every call, so the slot shows or hides as the value changes.
        for (int slot = 0; slot < TORCH_RESERVE_VISIBLE_SLOTS; slot++) {
            addSlot(new TorchReserveSlot(torchReserve, slot, 152 + slot * 18, 20, () -> !supportsUpgradeCards()));
        }

        for (int slot = 0; slot < SUPPORT_RESERVE_VISIBLE_SLOTS; slot++) {
            addSlot(new SupportReserveSlot(supportReserve, slot, 174 + slot * 18, 20, () -> true));
        }

        // Output grid of 4 rows by 9 columns; for example, row 2, column 3 is container slot 21,
        // drawn at x 80, y 120.
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                int slot = column + row * 9;
                addSlot(new OutputSlot(outputInventory, slot, 26 + column * 18, 84 + row * 18));
            }
        }

        // The upgrade slot uses the opposite condition to the torch slot, so exactly one of the
        // two is active at a time.
        addSlot(new MiningUpgradeSlot(miningUpgrade, 0, 214, 20, this::supportsUpgradeCards));
        // Adds the player's 36 inventory slots, starting at menu index 40
        // (PLAYER_INVENTORY_START).
        addStandardInventorySlots(playerInventory, 26, 177);
    }

    /**
     * Shift-click. Items in station slots go to the player's inventory, filled from its last slot
     * backwards. Player items go only to the upgrade, torch or support slot that accepts them,
     * never to the output grid. Returning the original copy reports a move, while EMPTY reports
     * that nothing moved.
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

        // moveItemStackTo returns false only when nothing could be moved, so a partial move still
        // falls through and updates the slot.
        if (slotIndex >= 0 && slotIndex < PLAYER_INVENTORY_START) {
            if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Each target is tried in turn on whatever remains of the stack. An upgrade card or a
            // torch goes only to the slot that the synced upgrade flag makes active.
            if (MiningStationBlockEntity.isMiningUpgrade(stack) && supportsUpgradeCards()) {
                this.moveItemStackTo(stack, MINING_UPGRADE_SLOT, PLAYER_INVENTORY_START, false);
            }

            if (!supportsUpgradeCards() && MiningStationBlockEntity.isTorchItem(stack)) {
                this.moveItemStackTo(stack, TORCH_RESERVE_START, SUPPORT_RESERVE_START, false);
            }

            if (!stack.isEmpty() && MiningStationBlockEntity.isSupportBlockItem(stack)) {
                this.moveItemStackTo(stack, SUPPORT_RESERVE_START, OUTPUT_START, false);
            }

            // Only a fully moved stack counts as success on this path; any leftover makes the
            // method return EMPTY.
            if (!stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied source slot is cleared through setByPlayer; a partly emptied one is only
        // marked changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    /**
     * The default of true applies on the client, where level access is NULL. On the server the
     * block must still be a mining station and the player within 8 blocks of its centre (64 is
     * that distance squared).
     */
    @Override
    public boolean stillValid(Player player) {
        return this.access.evaluate((level, pos) ->
                level.getBlockState(pos).getBlock() instanceof MiningStationBlock
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0D,
                true);
    }

    /**
     * Runs usefully only on the server copy, since the client menu has no block entity; true marks
     * the click as handled.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (blockEntity == null || !stillValid(player)) {
            return false;
        }

        if (buttonId == TOGGLE_ENABLED_BUTTON_ID) {
            // In unified quarry mode the station cannot be switched on or off until the area is
            // locked.
            if (blockEntity.isUnifiedQuarryMode() && !blockEntity.isAreaLocked()) {
                return false;
            }
            blockEntity.toggleEnabled();
            return true;
        }

        if (buttonId == SHOW_AREA_BUTTON_ID) {
            blockEntity.showAreaPreview();
            return true;
        }

        // Locking is accepted only in quarry mode while the area is still unlocked. The true
        // result is returned whether or not lockQuarryArea succeeds.
        if (buttonId == LOCK_AREA_BUTTON_ID) {
            if (blockEntity.isUnifiedQuarryMode() && !blockEntity.isAreaLocked()) {
                // Locking needs a ServerLevel and the clicking player, so it runs through level
                // access at the station's position.
                access.execute((level, pos) -> {
                    if (level instanceof ServerLevel serverLevel) {
                        blockEntity.lockQuarryArea(serverLevel, player);
                    }
                });
                return true;
            }
            return false;
        }

        if (buttonId == SHOW_PROBLEM_BUTTON_ID) {
            blockEntity.showProblemPreview();
            return true;
        }

        if (buttonId == CLEAR_AREA_BUTTON_ID) {
            // Clearing markers is refused in quarry mode; otherwise it runs on the station's level
            // through level access.
            if (blockEntity.isUnifiedQuarryMode()) {
                return false;
            }
            access.execute((level, pos) -> {
                if (level instanceof ServerLevel serverLevel) {
                    blockEntity.clearBoundMarkersAndLoadedMarkers(serverLevel);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * These getters read the data slots. On the client they return the latest synced values, or
     * the defaults from createReadOnlySlot before the first sync.
     */
    public boolean isEnabled() {
        return enabledSlot.get() != 0;
    }

    public MiningStationBlockEntity.WorkStatus getWorkStatus() {
        return MiningStationBlockEntity.WorkStatus.byId(statusSlot.get());
    }

    public int getAreaWidth() {
        return areaWidthSlot.get();
    }

    public int getAreaLength() {
        return areaLengthSlot.get();
    }

    public int getCurrentY() {
        return currentYSlot.get();
    }

    public int getMinY() {
        return minYSlot.get();
    }

    public MiningAreaResult.Status getAreaStatus() {
        int id = areaStatusSlot.get();
        MiningAreaResult.Status[] values = MiningAreaResult.Status.values();

        // An out-of-range ordinal maps to MISSING_MARKERS, which is not the same as the UNBOUND
        // default the client slot starts with.
        if (id < 0 || id >= values.length) {
            return MiningAreaResult.Status.MISSING_MARKERS;
        }

        return values[id];
    }

    public MiningStationTier getTier() {
        return MiningStationTier.byOrdinal(tierSlot.get());
    }

    public boolean supportsUpgradeCards() {
        return supportsUpgradeSlot.get() != 0;
    }

    public int getMaxAreaSize() {
        return maxAreaSizeSlot.get();
    }

    public MiningStationBlockEntity.MinerMovementStatus getMinerMovementStatus() {
        return MiningStationBlockEntity.MinerMovementStatus.byId(minerMovementStatusSlot.get());
    }

    public boolean isAreaLocked() {
        return areaLockedSlot.get() != 0;
    }

    public int getQuarrySurfaceY() {
        return quarrySurfaceYSlot.get();
    }

    public int getQuarryProgressPercent() {
        return quarryProgressSlot.get();
    }

    /**
     * Tells each of the four containers that this player closed the menu, after the base class has
     * handled the carried stack.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        this.torchReserve.stopOpen(player);
        this.supportReserve.stopOpen(player);
        this.outputInventory.stopOpen(player);
        this.miningUpgrade.stopOpen(player);
    }

    /**
     * A read-write slot: set writes the value straight to the block entity, unlike the read-only
     * slots created below.
     */
    private static DataSlot createEnabledSlot(@Nullable MiningStationBlockEntity blockEntity) {
        if (blockEntity == null) {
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
     * Status travels as its WorkStatus id, converted with byId when set and read back with getId.
     */
    private static DataSlot createStatusSlot(@Nullable MiningStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getWorkStatus().getId();
            }

            @Override
            public void set(int value) {
                blockEntity.setWorkStatus(MiningStationBlockEntity.WorkStatus.byId(value));
            }
        };
    }

    private static DataSlot createAreaWidthSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, MiningStationBlockEntity::getAreaWidth);
    }

    private static DataSlot createAreaLengthSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, MiningStationBlockEntity::getAreaLength);
    }

    private static DataSlot createCurrentYSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, MiningStationBlockEntity::getCurrentY);
    }

    private static DataSlot createMinYSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, MiningStationBlockEntity::getMinY);
    }

    /**
     * Area status, tier and movement status travel as enum ordinals, and the client decodes them
     * by position, so both sides must share the same enum order.
     */
    private static DataSlot createAreaStatusSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(MiningAreaResult.Status.UNBOUND.ordinal(), blockEntity, station -> station.getAreaStatus().ordinal());
    }

    private static DataSlot createTierSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(MiningStationTier.BASIC.ordinal(), blockEntity, station -> station.getTier().ordinal());
    }

    /**
     * With the default of 1, the client shows the upgrade slot and hides the torch slot until the
     * real value arrives.
     */
    private static DataSlot createSupportsUpgradeSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(1, blockEntity, station -> station.supportsUpgradeCards() ? 1 : 0);
    }

    /**
     * 7 is only the client-side value shown before the first sync.
     */
    private static DataSlot createMaxAreaSizeSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(7, blockEntity, MiningStationBlockEntity::getMaxAreaSize);
    }

    private static DataSlot createMinerMovementStatusSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(MiningStationBlockEntity.MinerMovementStatus.IDLE.ordinal(), blockEntity, station -> station.getMinerMovementStatus().ordinal());
    }

    private static DataSlot createAreaLockedSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, station -> station.isAreaLocked() ? 1 : 0);
    }

    private static DataSlot createQuarrySurfaceYSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, MiningStationBlockEntity::getQuarrySurfaceY);
    }

    private static DataSlot createQuarryProgressSlot(@Nullable MiningStationBlockEntity blockEntity) {
        return createReadOnlySlot(0, blockEntity, MiningStationBlockEntity::getQuarryProgressPercent);
    }

    /**
     * On the client, a standalone slot seeded with the default stores whatever sync writes into
     * it. On the server, get runs the getter on every call so the value tracks the block entity,
     * and set ignores its input.
     */
    private static DataSlot createReadOnlySlot(int defaultValue, @Nullable MiningStationBlockEntity blockEntity, ToIntFunction<MiningStationBlockEntity> getter) {
        if (blockEntity == null) {
            DataSlot slot = DataSlot.standalone();
            slot.set(defaultValue);
            return slot;
        }

        return new DataSlot() {
            @Override
            public int get() {
                return getter.applyAsInt(blockEntity);
            }

            @Override
            public void set(int value) {
            }
        };
    }

    /**
     * Output is take-only: players can remove items but cannot place any, including by
     * shift-click.
     */
    private static final class OutputSlot extends Slot {
        private OutputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }

    /**
     * Accepts only torch items, and only while the enable condition holds; isActive hides the slot
     * otherwise.
     */
    private static final class TorchReserveSlot extends Slot {
        private final BooleanSupplier enabled;

        private TorchReserveSlot(Container container, int slot, int x, int y, BooleanSupplier enabled) {
            super(container, slot, x, y);
            this.enabled = enabled;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return enabled.getAsBoolean() && MiningStationBlockEntity.isTorchItem(stack);
        }

        @Override
        public boolean isActive() {
            return enabled.getAsBoolean();
        }
    }

    /**
     * Built with a condition that always holds, so it accepts support block items at all times.
     */
    private static final class SupportReserveSlot extends Slot {
        private final BooleanSupplier enabled;

        private SupportReserveSlot(Container container, int slot, int x, int y, BooleanSupplier enabled) {
            super(container, slot, x, y);
            this.enabled = enabled;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return enabled.getAsBoolean() && MiningStationBlockEntity.isSupportBlockItem(stack);
        }

        @Override
        public boolean isActive() {
            return enabled.getAsBoolean();
        }
    }

    /**
     * Taking an item out is also blocked while the slot is inactive. A card left in it stays put
     * while the station does not support upgrades.
     */
    private static final class MiningUpgradeSlot extends Slot {
        private final BooleanSupplier enabled;

        private MiningUpgradeSlot(Container container, int slot, int x, int y, BooleanSupplier enabled) {
            super(container, slot, x, y);
            this.enabled = enabled;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return enabled.getAsBoolean() && MiningStationBlockEntity.isMiningUpgrade(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return enabled.getAsBoolean() && super.mayPickup(player);
        }

        @Override
        public boolean isActive() {
            return enabled.getAsBoolean();
        }
    }
}
