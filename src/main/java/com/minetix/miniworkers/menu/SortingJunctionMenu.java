/*
 * Runs the sorting junction's configuration screen: nine filter entries and two mode toggles.
 * Filter entries are one-item copies, not real items. clicked intercepts clicks on filter slots
 * and shift-clicks from the player inventory, and setFilter writes a single-count copy into the
 * filter container, so the player's stacks are neither taken nor given. The filter and overflow
 * modes travel as integer ids in two data slots, are toggled through menu buttons on the block
 * entity, and are decoded with byId when read.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModMenus;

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

import org.jspecify.annotations.Nullable;

public class SortingJunctionMenu extends AbstractContainerMenu {
    public static final int FILTER_MODE_BUTTON_ID = 0;
    public static final int OVERFLOW_MODE_BUTTON_ID = 1;

    /**
     * Filter slots are menu indices 0–8 and player slots start at 9, following the order slots are
     * added in the constructor.
     */
    private static final int FILTER_START = 0;
    private static final int PLAYER_INVENTORY_START = 9;

    private final Container filterContainer;
    private final ContainerLevelAccess access;
    private final @Nullable SortingJunctionBlockEntity blockEntity;
    private final DataSlot filterModeSlot;
    private final DataSlot overflowModeSlot;

    public SortingJunctionMenu(int containerId, Inventory playerInventory) {
        // The size 9 must match the checkContainerSize call below.
        this(containerId, playerInventory, new SimpleContainer(9),
                ContainerLevelAccess.NULL, null);
    }

    public SortingJunctionMenu(int containerId, Inventory playerInventory, SortingJunctionBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity.getFilterContainer(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()), blockEntity);
    }

    private SortingJunctionMenu(int containerId, Inventory playerInventory, Container filterContainer,
            ContainerLevelAccess access, @Nullable SortingJunctionBlockEntity blockEntity) {
        super(ModMenus.SORTING_JUNCTION.get(), containerId);
        checkContainerSize(filterContainer, 9);
        this.filterContainer = filterContainer;
        this.access = access;
        this.blockEntity = blockEntity;
        // Data slot order, filter mode then overflow mode, fixes how synced ids are matched on
        // both sides.
        this.filterModeSlot = this.addDataSlot(createFilterModeSlot(blockEntity));
        this.overflowModeSlot = this.addDataSlot(createOverflowModeSlot(blockEntity));

        for (int slot = 0; slot < 9; slot++) {
            this.addSlot(new FilterSlot(filterContainer, slot, 8 + slot * 18, 54));
        }

        this.addStandardInventorySlots(playerInventory, 8, 104);
    }

    /**
     * Filter slots never reach the base click handling. A shift-click in the player inventory only
     * records a filter and returns, so the player's stack stays where it is.
     */
    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        if (isFilterSlot(slotIndex)) {
            handleFilterClick(slotIndex, containerInput);
            return;
        }

        // Negative indices, such as clicks outside the window, fail isPlayerInventorySlot and fall
        // through to the base handler.
        if (containerInput == ContainerInput.QUICK_MOVE && isPlayerInventorySlot(slotIndex)) {
            ItemStack stack = this.slots.get(slotIndex).getItem();
            if (!stack.isEmpty()) {
                setFirstAvailableFilter(stack);
            }
            return;
        }

        super.clicked(slotIndex, buttonNum, containerInput, player);
    }

    /**
     * Always returns EMPTY, so no item is reported as moved. It only clears a filter or records
     * one, the same as clicked does.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (isFilterSlot(slotIndex)) {
            setFilter(slotIndex, ItemStack.EMPTY);
        } else if (isPlayerInventorySlot(slotIndex)) {
            ItemStack stack = this.slots.get(slotIndex).getItem();
            if (!stack.isEmpty()) {
                setFirstAvailableFilter(stack);
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.SORTING_JUNCTION.get());
    }

    /**
     * Unknown ids and menus without a block entity return false, so nothing changes.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (this.blockEntity == null || !this.stillValid(player)) {
            return false;
        }

        if (buttonId == FILTER_MODE_BUTTON_ID) {
            this.blockEntity.toggleFilterMode();
            return true;
        }

        if (buttonId == OVERFLOW_MODE_BUTTON_ID) {
            this.blockEntity.toggleOverflowMode();
            return true;
        }

        return false;
    }

    public SortingJunctionBlockEntity.FilterMode getFilterMode() {
        return SortingJunctionBlockEntity.FilterMode.byId(this.filterModeSlot.get());
    }

    public SortingJunctionBlockEntity.OverflowMode getOverflowMode() {
        return SortingJunctionBlockEntity.OverflowMode.byId(this.overflowModeSlot.get());
    }

    /**
     * A left or right pickup click sets the filter to the carried item, or clears it with an empty
     * hand. Shift-click and throw clear it. Other inputs, such as swap or drag, do nothing.
     */
    private void handleFilterClick(int slotIndex, ContainerInput containerInput) {
        if (containerInput == ContainerInput.PICKUP) {
            ItemStack carried = this.getCarried();
            setFilter(slotIndex, carried.isEmpty() ? ItemStack.EMPTY : carried);
        } else if (containerInput == ContainerInput.QUICK_MOVE || containerInput == ContainerInput.THROW) {
            setFilter(slotIndex, ItemStack.EMPTY);
        }
    }

    /**
     * Reuses a slot already holding the same item so entries are not duplicated, then falls back
     * to the first empty slot. With all nine slots holding other items, nothing happens. For
     * example, with filters [stone, empty, dirt], dirt rewrites slot 2 and sand goes to slot 1.
     */
    private void setFirstAvailableFilter(ItemStack stack) {
        int matchingSlot = this.findMatchingFilter(stack);
        if (matchingSlot >= 0) {
            this.setFilter(matchingSlot, stack);
            return;
        }

        int emptySlot = this.findEmptyFilter();
        if (emptySlot >= 0) {
            this.setFilter(emptySlot, stack);
        }
    }

    private int findMatchingFilter(ItemStack stack) {
        for (int slot = 0; slot < 9; slot++) {
            ItemStack filter = this.filterContainer.getItem(slot);
            // Compares item and components only, so stacks of different sizes still match.
            if (!filter.isEmpty() && ItemStack.isSameItemSameComponents(filter, stack)) {
                return slot;
            }
        }
        return -1;
    }

    private int findEmptyFilter() {
        for (int slot = 0; slot < 9; slot++) {
            if (this.filterContainer.getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The menu index equals the container index because FILTER_START is 0. broadcastChanges pushes
     * the new entry to the viewer at once.
     */
    private void setFilter(int slotIndex, ItemStack stack) {
        int filterSlot = slotIndex - FILTER_START;
        // The count-1 copy leaves the source stack, such as the carried stack, untouched.
        ItemStack filter = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        this.filterContainer.setItem(filterSlot, filter);
        this.broadcastChanges();
    }

    /**
     * Unlike the ranch status slots, both mode slots accept writes and pass the id to the block
     * entity's setter.
     */
    private static DataSlot createFilterModeSlot(@Nullable SortingJunctionBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getFilterMode().getId();
            }

            @Override
            public void set(int value) {
                blockEntity.setFilterModeById(value);
            }
        };
    }

    private static DataSlot createOverflowModeSlot(@Nullable SortingJunctionBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getOverflowMode().getId();
            }

            @Override
            public void set(int value) {
                blockEntity.setOverflowModeById(value);
            }
        };
    }

    private static boolean isFilterSlot(int slotIndex) {
        return slotIndex >= FILTER_START && slotIndex < FILTER_START + 9;
    }

    /**
     * Any index of 9 or above counts, with no upper bound check.
     */
    private static boolean isPlayerInventorySlot(int slotIndex) {
        return slotIndex >= PLAYER_INVENTORY_START;
    }

    /**
     * Refuses placement and pickup and caps at one item, so base click paths that do reach the
     * slot cannot move real items in or out.
     */
    private static class FilterSlot extends Slot {
        private FilterSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack itemStack) {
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
        public int getMaxStackSize(ItemStack itemStack) {
            return 1;
        }

        @Override
        public boolean isFake() {
            return true;
        }
    }
}
