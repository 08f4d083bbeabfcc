// Stand-in for Minecraft's InventoryMenu: only what the stand-in player needs (its menu while no other is open).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu: slots 0-26 the main inventory, 27-35 the hotbar, 36-39 armour (feet to
 * head), 40 the offhand. Shift-click moves between the main rows and the hotbar.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private static final int MAIN_END = 27;
    private static final int HOTBAR_END = 36;

    private final Player owner;

    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, 0);
        this.owner = owner;
        addStandardInventorySlots(inventory, 8, 84);
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, Inventory.INVENTORY_SIZE + i, 8, 62 - i * 18));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    public Player getOwner() {
        return owner;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = slotIndex < MAIN_END
                ? moveItemStackTo(stack, MAIN_END, HOTBAR_END, false)
                : moveItemStackTo(stack, 0, MAIN_END, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }
}
