// Stand-in for Minecraft's player Inventory: only what Mini Workers calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The player's items: slots 0-35 (0-8 the hotbar), 36-39 armour (feet, legs, chest, head) and
 * 40 the offhand. One hotbar slot is selected as the main hand.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND
    };

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(EQUIPMENT_SLOTS.length, ItemStack.EMPTY);
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) {
            throw new IllegalArgumentException("Invalid selected slot " + slot);
        }
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        items.set(selected, stack);
    }

    /** The inventory slot that backs an equipment slot (the main hand is the selected slot). */
    public int slotFor(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return selected;
        }
        for (int i = 0; i < EQUIPMENT_SLOTS.length; i++) {
            if (EQUIPMENT_SLOTS[i] == slot) {
                return INVENTORY_SIZE + i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) {
                return i;
            }
        }
        return NOT_FOUND_INDEX;
    }

    /**
     * Moves as much of the stack as fits into the main slots: first onto matching stacks (the
     * selected slot, then the offhand, then in slot order), then into empty slots. The given stack
     * shrinks by what went in; true when anything went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        if (stack.isStackable()) {
            mergeInto(selected, stack);
            mergeInto(SLOT_OFFHAND, stack);
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                mergeInto(i, stack);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
                items.set(i, stack.split(moved));
            }
        }
        // In Minecraft, a player with infinite materials has the leftover deleted and gets true
        // even when nothing fits. This stub does neither, and only a real change in count returns
        // true.
        if (stack.getCount() != before) {
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Unlike Minecraft, a named slot takes the stack only when that slot is empty. Otherwise this
     * returns false without merging into a matching stack there.
     */
    public boolean add(int slot, ItemStack stack) {
        if (slot == NOT_FOUND_INDEX) {
            return add(stack);
        }
        if (stack.isEmpty() || !getItem(slot).isEmpty()) {
            return false;
        }
        setItem(slot, stack.copyAndClear());
        return true;
    }

    private void mergeInto(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        ItemStack existing = getItem(slot);
        if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) {
            return;
        }
        int room = getMaxStackSize(existing) - existing.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved > 0) {
            existing.grow(moved);
            stack.shrink(moved);
        }
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) {
                setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    /** Runs each item's inventoryTick on the server (main hand and offhand with their slot). */
    public void tick() {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                stack.inventoryTick(level, player, i == selected ? EquipmentSlot.MAINHAND : null);
            }
        }
        for (int i = 0; i < equipment.size(); i++) {
            ItemStack stack = equipment.get(i);
            if (!stack.isEmpty()) {
                stack.inventoryTick(level, player, EQUIPMENT_SLOTS[i]);
            }
        }
    }

    // ---- Container

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT_SLOTS.length;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty) && equipment.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            return items.get(slot);
        }
        int index = slot - INVENTORY_SIZE;
        return index >= 0 && index < equipment.size() ? equipment.get(index) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        } else {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, ItemStack.EMPTY);
        } else if (slot - INVENTORY_SIZE >= 0 && slot - INVENTORY_SIZE < equipment.size()) {
            equipment.set(slot - INVENTORY_SIZE, ItemStack.EMPTY);
        }
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else if (slot - INVENTORY_SIZE >= 0 && slot - INVENTORY_SIZE < equipment.size()) {
            equipment.set(slot - INVENTORY_SIZE, stack);
        } else {
            return;
        }
        setChanged();
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.player.isAlive() && player == this.player;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.EMPTY);
        }
        for (int i = 0; i < equipment.size(); i++) {
            equipment.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }
}
