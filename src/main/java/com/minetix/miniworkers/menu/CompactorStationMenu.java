/*
 * Container menu for a compactor station, with slots in a fixed index order: nine input slots,
 * five ghost target slots, five hidden recipe-preview slots, six output slots, then the standard
 * player inventory. The server constructor binds the station's own containers and four DataSlots
 * that read the block entity live. The client constructor uses empty SimpleContainers and
 * standalone DataSlots that synced values fill in. Target slots never hold real items: clicked
 * copies a single item into them, and the synced target count decides how many are active. The
 * enabled toggle arrives through clickMenuButton.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.block.CompactorStationBlock;
import com.minetix.miniworkers.blockentity.CompactorStationBlockEntity;
import com.minetix.miniworkers.registry.ModMenus;

import java.util.function.IntSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CompactorStationMenu extends AbstractContainerMenu {
    /**
     * Slot index layout: 0-8 input, 9-13 targets, 14-18 preview, 19-24 output, and 25 onward the
     * player inventory. These constants must stay in step with the order the constructor adds
     * slots.
     */
    public static final int TOGGLE_ENABLED_BUTTON_ID = 0;
    public static final int INPUT_START = 0;
    public static final int TARGET_START = 9;
    private static final int PREVIEW_START = 14;
    public static final int OUTPUT_START = 19;
    private static final int PLAYER_INVENTORY_START = 25;

    private final Container inputInventory;
    private final Container targetInventory;
    private final Container recipePreviewInventory;
    private final Container outputInventory;
    private final ContainerLevelAccess access;
    private final @org.jspecify.annotations.Nullable CompactorStationBlockEntity blockEntity;
    private final DataSlot enabledSlot;
    private final DataSlot statusSlot;
    private final DataSlot progressSlot;
    private final DataSlot targetCountSlot;

    /**
     * Client-side constructor. The container sizes match the checks in the private constructor.
     * ContainerLevelAccess.NULL makes stillValid fall back to its default of true, and the null
     * block entity selects standalone DataSlots.
     */
    public CompactorStationMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory,
            new SimpleContainer(9),
            new SimpleContainer(5),
            new SimpleContainer(5),
            new SimpleContainer(6),
            ContainerLevelAccess.NULL,
            null);
    }

    public CompactorStationMenu(int containerId, Inventory playerInventory, CompactorStationBlockEntity station) {
        this(containerId,
            playerInventory,
            station.getInputInventory(),
            station.getTargetInventory(),
            station.getRecipePreviewInventory(),
            station.getOutputInventory(),
            ContainerLevelAccess.create(station.getLevel(), station.getBlockPos()),
            station);
    }

    private CompactorStationMenu(int containerId,
                                 Inventory playerInventory,
                                 Container inputInventory,
                                 Container targetInventory,
                                 Container recipePreviewInventory,
                                 Container outputInventory,
                                 ContainerLevelAccess access,
                                 @org.jspecify.annotations.Nullable CompactorStationBlockEntity blockEntity) {
        super(ModMenus.COMPACTOR_STATION.get(), containerId);
        // checkContainerSize throws if a container has fewer slots than the layout below indexes
        // into.
        checkContainerSize(inputInventory, 9);
        checkContainerSize(targetInventory, 5);
        checkContainerSize(recipePreviewInventory, 5);
        checkContainerSize(outputInventory, 6);
        this.inputInventory = inputInventory;
        this.targetInventory = targetInventory;
        this.recipePreviewInventory = recipePreviewInventory;
        this.outputInventory = outputInventory;
        this.access = access;
        this.blockEntity = blockEntity;
        // Both sides add the four data slots in the same order. The client pairs each synced value
        // with its slot by position, so reordering these would mix up enabled, status, progress
        // and target count.
        this.enabledSlot = addDataSlot(createEnabledSlot(blockEntity));
        this.statusSlot = addDataSlot(createStatusSlot(blockEntity));
        this.progressSlot = addDataSlot(createProgressSlot(blockEntity));
        this.targetCountSlot = addDataSlot(createTargetCountSlot(blockEntity));

        for (int slot = 0; slot < 9; slot++) {
            this.addSlot(new CompactorInputSlot(inputInventory, slot, 10 + slot * 18, 73));
        }

        for (int slot = 0; slot < 5; slot++) {
            // Passing getTargetSlotCount lets each ghost slot hide itself once its index reaches
            // the current synced target count.
            this.addSlot(new GhostTargetSlot(targetInventory, slot, 174 + slot * 18, 73, this::getTargetSlotCount));
        }

        for (int slot = 0; slot < 5; slot++) {
            // Preview slots sit at -1000,-1000, off the visible screen. They still take part in
            // slot syncing, so the client can read their contents through getRecipeIngredient.
            this.addSlot(new PreviewSlot(recipePreviewInventory, slot));
        }

        for (int slot = 0; slot < 6; slot++) {
            this.addSlot(new OutputSlot(outputInventory, slot, 81 + slot * 18, 117));
        }

        // The player inventory starts at index 25 (9 + 5 + 5 + 6), which must equal
        // PLAYER_INVENTORY_START.
        this.addStandardInventorySlots(playerInventory, 53, 153);
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        // Target-slot clicks are handled entirely here and never reach super.clicked, so the
        // carried stack is never taken or altered. Clicks on target indexes at or beyond the
        // active count are ignored.
        if (isTargetSlot(slotIndex)) {
            int targetSlot = slotIndex - TARGET_START;
            if (targetSlot >= getTargetSlotCount()) {
                return;
            }

            // PICKUP stores a one-item copy of the carried stack, or clears the target when the
            // cursor is empty. QUICK_MOVE and THROW clear the target. Every other input type does
            // nothing.
            if (containerInput == ContainerInput.PICKUP) {
                this.setTarget(targetSlot, this.getCarried());
            } else if (containerInput == ContainerInput.QUICK_MOVE || containerInput == ContainerInput.THROW) {
                this.setTarget(targetSlot, ItemStack.EMPTY);
            }

            return;
        }

        super.clicked(slotIndex, buttonNum, containerInput, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Target and preview slots hold display copies only, so shift-clicking them moves nothing.
        if (slotIndex < 0 || slotIndex >= this.slots.size() || isTargetSlot(slotIndex) || isPreviewSlot(slotIndex)) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Output items go to the player inventory, filled from its end because the reverse flag is
        // true. Player inventory items go only to input slots 0-8. The final branch, reached only
        // from input slots, sends items back to the player inventory.
        if (slotIndex >= OUTPUT_START && slotIndex < PLAYER_INVENTORY_START) {
            if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (slotIndex >= PLAYER_INVENTORY_START) {
            // moveItemStackTo consults each slot's mayPlace, so CompactorInputSlot's container
            // check also filters shift-moves.
            if (!this.moveItemStackTo(stack, INPUT_START, TARGET_START, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(stack, PLAYER_INVENTORY_START, this.slots.size(), true)) {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks stack in place. When it is emptied, the slot is cleared through
        // setByPlayer; otherwise the slot is only marked changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Returns a copy of what the slot held before the move. Every earlier EMPTY return means
        // nothing moved.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the block at the stored position is still a compactor station and the player
        // is within 8 blocks of its centre (64 is 8 squared). With the client's NULL access, the
        // fallback true is returned.
        return this.access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() instanceof CompactorStationBlock
            && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D, true);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Only the server-side menu has a block entity, so the toggle takes effect there alone.
        // stillValid is checked again before changing the station.
        if (this.blockEntity != null && this.stillValid(player) && buttonId == TOGGLE_ENABLED_BUTTON_ID) {
            this.blockEntity.toggleEnabled();
            return true;
        }

        return false;
    }

    public boolean isEnabled() {
        return this.enabledSlot.get() != 0;
    }

    public CompactorStationBlockEntity.CompactorStatus getStatus() {
        return CompactorStationBlockEntity.CompactorStatus.byId(this.statusSlot.get());
    }

    public int getCompactingProgress() {
        // Clamped to 0-100 so out-of-range synced values cannot overflow a progress display.
        return Math.clamp(this.progressSlot.get(), 0, 100);
    }

    public int getTargetSlotCount() {
        // Clamped to 1-5. Before the first sync the standalone slot reads 0, so one target slot is
        // active, never zero.
        return Math.clamp(this.targetCountSlot.get(), 1, 5);
    }

    public ItemStack getTarget(int targetSlot) {
        // Indexes outside the active count return EMPTY even if the inventory still holds an item
        // there.
        return targetSlot >= 0 && targetSlot < getTargetSlotCount() ? this.targetInventory.getItem(targetSlot) : ItemStack.EMPTY;
    }

    public ItemStack getRecipeIngredient(int previewSlot) {
        return previewSlot >= 0 && previewSlot < getTargetSlotCount() ? this.recipePreviewInventory.getItem(previewSlot) : ItemStack.EMPTY;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        this.inputInventory.stopOpen(player);
        this.targetInventory.stopOpen(player);
        this.recipePreviewInventory.stopOpen(player);
        this.outputInventory.stopOpen(player);
    }

    private void setTarget(int targetSlot, ItemStack stack) {
        // A one-item copy means the target records only the item type, never a stack size, and the
        // cursor stack is left untouched.
        ItemStack target = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        // The server routes the change through the block entity. Without one, the value is written
        // straight into the local container. broadcastChanges then pushes the updated slots and
        // data to listeners.
        if (this.blockEntity != null) {
            this.blockEntity.setTarget(targetSlot, target);
        } else {
            this.targetInventory.setItem(targetSlot, target);
        }

        this.broadcastChanges();
    }

    private static boolean isTargetSlot(int slotIndex) {
        return slotIndex >= TARGET_START && slotIndex < PREVIEW_START;
    }

    private static boolean isPreviewSlot(int slotIndex) {
        return slotIndex >= PREVIEW_START && slotIndex < OUTPUT_START;
    }

    private static DataSlot createEnabledSlot(@org.jspecify.annotations.Nullable CompactorStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // get reads the station every time it is polled, encoding enabled as 1 or 0. set writes
        // any non-zero value back as enabled.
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

    private static DataSlot createStatusSlot(@org.jspecify.annotations.Nullable CompactorStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // set discards incoming values, so this slot only carries the station's status id outward.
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

    private static DataSlot createProgressSlot(@org.jspecify.annotations.Nullable CompactorStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // Read-only like the status slot: it reports the station's current compacting progress,
        // and set ignores values.
        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getCompactingProgress();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static DataSlot createTargetCountSlot(@org.jspecify.annotations.Nullable CompactorStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // Read-only: reports the station's raw target count, which getTargetSlotCount clamps on
        // read.
        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getTargetCount();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    /**
     * Placement defers to the container's canPlaceItem, so the same filter applies to direct
     * clicks and shift-moves.
     */
    private static final class CompactorInputSlot extends Slot {
        private CompactorInputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return this.container.canPlaceItem(this.getContainerSlot(), stack);
        }
    }

    /**
     * mayPlace and mayPickup are both false and isFake is true, so normal slot handling never
     * moves items here. Only clicked changes these slots, and each holds at most one item.
     */
    private static final class GhostTargetSlot extends Slot {
        private final IntSupplier targetCount;

        private GhostTargetSlot(Container container, int slot, int x, int y, IntSupplier targetCount) {
            super(container, slot, x, y);
            this.targetCount = targetCount;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean isActive() {
            // Active only while the container index is below the synced target count. For example,
            // a count of 3 shows target slots 0-2.
            return this.getContainerSlot() < this.targetCount.getAsInt();
        }

        @Override
        public boolean isHighlightable() {
            return this.isActive();
        }

        @Override
        public boolean isFake() {
            return true;
        }
    }

    /**
     * Cannot be placed into or picked from and is marked fake, so it only mirrors the
     * recipe-preview container.
     */
    private static final class PreviewSlot extends Slot {
        private PreviewSlot(Container container, int slot) {
            super(container, slot, -1000, -1000);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public boolean isFake() {
            return true;
        }
    }

    /**
     * Take-only: players can remove results but cannot insert anything.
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
}
