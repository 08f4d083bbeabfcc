/*
 * Builds the container screen for a compost station: nine input slots that accept only compostable
 * items, three take-only output slots and the player's inventory, plus four data slots carrying
 * the enabled flag, status, stored points and composting progress. On the server the slots and
 * data slots are bound to the block entity. On the client they start as local containers and
 * standalone values that menu sync fills in. Shift-clicks move items between station and player,
 * and button id 0 toggles the station through clickMenuButton.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.CompostStationBlockEntity;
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

public class CompostStationMenu extends AbstractContainerMenu {
    public static final int TOGGLE_ENABLED_BUTTON_ID = 0;

    /**
     * Slot index bounds: 0–8 are inputs, 9–11 outputs, and the player's inventory starts at 12, so
     * these must change if the slot loops in the constructor change.
     */
    private static final int OUTPUT_START = 9;
    private static final int PLAYER_INVENTORY_START = 12;

    private final Container inputInventory;
    private final Container outputInventory;
    private final ContainerLevelAccess access;
    private final @Nullable CompostStationBlockEntity blockEntity;
    private final DataSlot enabledSlot;
    private final DataSlot statusSlot;
    private final DataSlot storedPointsSlot;
    private final DataSlot compostingProgressSlot;

    /**
     * Client constructor: local containers of the required sizes and no block entity, so every
     * data slot is standalone, filled by sync, and button presses are refused.
     */
    public CompostStationMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(9), new SimpleContainer(3), ContainerLevelAccess.NULL, null);
    }

    /**
     * Server constructor: uses the station's own inventories, so slot edits change the block
     * entity directly, and binds access to its position for range checks.
     */
    public CompostStationMenu(int containerId, Inventory playerInventory, CompostStationBlockEntity station) {
        this(containerId, playerInventory, station.getInputInventory(), station.getOutputInventory(), ContainerLevelAccess.create(station.getLevel(), station.getBlockPos()), station);
    }

    private CompostStationMenu(int containerId, Inventory playerInventory, Container inputInventory, Container outputInventory, ContainerLevelAccess access, @Nullable CompostStationBlockEntity blockEntity) {
        super(ModMenus.COMPOST_STATION.get(), containerId);
        // Rejects containers with fewer slots than the nine-slot and three-slot loops below read.
        checkContainerSize(inputInventory, 9);
        checkContainerSize(outputInventory, 3);

        this.inputInventory = inputInventory;
        this.outputInventory = outputInventory;
        this.access = access;
        this.blockEntity = blockEntity;

        // Registration order fixes each data slot's sync index; both constructors pass through
        // here, so the client and server copies line up.
        this.enabledSlot = addDataSlot(createEnabledSlot(blockEntity));
        this.statusSlot = addDataSlot(createStatusSlot(blockEntity));
        this.storedPointsSlot = addDataSlot(createStoredPointsSlot(blockEntity));
        this.compostingProgressSlot = addDataSlot(createCompostingProgressSlot(blockEntity));

        for (int slot = 0; slot < 9; slot++) {
            addSlot(new CompostInputSlot(inputInventory, slot, 10 + slot * 18, 72));
        }

        for (int slot = 0; slot < 3; slot++) {
            addSlot(new OutputSlot(outputInventory, slot, 82 + slot * 18, 99));
        }

        // Adds the player's main inventory and hotbar after the twelve station slots.
        addStandardInventorySlots(playerInventory, 26, 137);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (slotIndex < PLAYER_INVENTORY_START) {
            if (!moveItemStackTo(stack, PLAYER_INVENTORY_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!CompostStationBlockEntity.isCompostable(stack) || !moveItemStackTo(stack, 0, OUTPUT_START, false)) {
            return ItemStack.EMPTY;
        }

        // setByPlayer clears a fully moved slot; setChanged reports a partly moved one to its
        // container.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.COMPOST_STATION.get());
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (blockEntity == null || !stillValid(player)) {
            return false;
        }

        if (buttonId == TOGGLE_ENABLED_BUTTON_ID) {
            blockEntity.toggleEnabled();
            return true;
        }

        return false;
    }

    public boolean isEnabled() {
        return enabledSlot.get() != 0;
    }

    public CompostStationBlockEntity.CompostStatus getStatus() {
        return CompostStationBlockEntity.CompostStatus.byId(statusSlot.get());
    }

    public int getStoredCompostPoints() {
        // Keeps the shown value within 0–700 whatever the synced number is.
        return Math.clamp(storedPointsSlot.get(), 0, 700);
    }

    public int getCompostMassProgress() {
        // Integer percentage of 700 points: 350 points gives 350 * 100 / 700 = 50, and 699 gives
        // 99 because the division truncates.
        return Math.clamp((getStoredCompostPoints() * 100) / 700, 0, 100);
    }

    public int getCompostingProgress() {
        return Math.clamp(compostingProgressSlot.get(), 0, 100);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        inputInventory.stopOpen(player);
        outputInventory.stopOpen(player);
    }

    /**
     * Two-way slot: reads the enabled flag as 1 or 0 and writes any nonzero value back as enabled.
     */
    private static DataSlot createEnabledSlot(@Nullable CompostStationBlockEntity blockEntity) {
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

    private static DataSlot createStatusSlot(@Nullable CompostStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        // Read-only on the server: the value is the block entity's status id and writes are
        // ignored; the points and progress slots below work the same way.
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

    private static DataSlot createStoredPointsSlot(@Nullable CompostStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getStoredCompostPoints();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static DataSlot createCompostingProgressSlot(@Nullable CompostStationBlockEntity blockEntity) {
        if (blockEntity == null) {
            return DataSlot.standalone();
        }

        return new DataSlot() {
            @Override
            public int get() {
                return blockEntity.getCompostingProgress();
            }

            @Override
            public void set(int value) {
            }
        };
    }

    private static final class CompostInputSlot extends Slot {
        private CompostInputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return CompostStationBlockEntity.isCompostable(stack);
        }
    }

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
