/*
 * Container menu for the buffer pipe. It is built either with a real backing container and a level
 * access, or on the client with an empty six-slot container. The buffer slots take indexes 0 to 5
 * and the player's inventory follows them, and a shift-click moves a stack from one range into the
 * other. Closing the menu reports stopOpen to the backing container.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.blockentity.BufferPipeBlockEntity;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the buffer pipe: its six storage slots in one row, then the player's inventory.
 */
public class BufferPipeMenu extends AbstractContainerMenu {
    /**
     * Slots 0-5 are the buffer, 6 onward the player inventory.
     */
    private static final int PLAYER_INVENTORY_START = BufferPipeBlockEntity.SLOT_COUNT;

    private final Container inventory;
    /**
     * stillValid uses this to check the player against the block at the stored position. The
     * client constructor passes NULL.
     */
    private final ContainerLevelAccess access;

    /**
     * Client-side constructor; the slot contents arrive by sync.
     */
    public BufferPipeMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(BufferPipeBlockEntity.SLOT_COUNT), ContainerLevelAccess.NULL);
    }

    public BufferPipeMenu(int containerId, Inventory playerInventory, Container inventory, ContainerLevelAccess access) {
        super(ModMenus.BUFFER_PIPE.get(), containerId);
        // Rejects a backing container with fewer than SLOT_COUNT slots before any slot is added.
        checkContainerSize(inventory, BufferPipeBlockEntity.SLOT_COUNT);
        this.inventory = inventory;
        this.access = access;

        for (int slot = 0; slot < BufferPipeBlockEntity.SLOT_COUNT; slot++) {
            // Slot 3, for example, sits at x 35 + 54 = 89, y 20, which matches the frame
            // BufferPipeScreen draws at 88, 19.
            addSlot(new Slot(inventory, slot, 35 + slot * 18, 20));
        }

        addStandardInventorySlots(playerInventory, 8, 51);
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
        // The copy taken before the move is returned to signal that something moved. EMPTY is
        // returned when nothing could be moved.
        ItemStack original = stack.copy();
        // Buffer slots empty into the player inventory from its end; player slots fill the buffer.
        if (slotIndex < PLAYER_INVENTORY_START) {
            if (!moveItemStackTo(stack, PLAYER_INVENTORY_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, PLAYER_INVENTORY_START, false)) {
            return ItemStack.EMPTY;
        }

        // A source slot that was fully emptied is cleared through setByPlayer. A partly moved
        // stack only marks the slot as changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.BUFFER_PIPE.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        inventory.stopOpen(player);
    }
}
