// Stand-in for Minecraft's AbstractContainerMenu: only what Mini Workers and the stand-in call.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/**
 * A menu: slots, data slots and the stack on the cursor. clicked(...) does what the game does
 * for a click (pickup/place/swap, right-click halves, shift-click through quickMoveStack, number
 * keys, drop key, double click). broadcastChanges() sends changed slots, cursor and data slots to
 * the synchronizer; linkClientCopy(...) installs one that writes into the client copy of the menu.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int CARRIED_SLOT_SIZE = Integer.MAX_VALUE;

    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private int stateId;
    private @Nullable ContainerSynchronizer synchronizer;
    /** Set on the client copy of a menu: its cursor stack is only a picture of the server's. */
    private boolean clientCopy;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 8.5 * 8.5, true);
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    /** Comparator signal of a container: 0 when empty, else 1 + 14 x average slot fullness (rounded down). */
    public static int getRedstoneSignalFromContainer(@Nullable Container container) {
        if (container == null || container.getContainerSize() == 0) {
            return 0;
        }
        float fullness = 0.0F;
        boolean any = false;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                fullness += (float) stack.getCount() / container.getMaxStackSize(stack);
                any = true;
            }
        }
        return any ? (int) Math.floor(1.0F + fullness / container.getContainerSize() * 14.0F) : 0;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    /** The player's main inventory (3 rows) at left, top and the hotbar 58 pixels below. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size();
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) {
            items.add(slot.getItem());
        }
        return items;
    }

    public int getDataCount() {
        return dataSlots.size();
    }

    public int getData(int id) {
        return dataSlots.get(id).get();
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }

    public void removed(Player player) {
        if (clientCopy) {
            carried = ItemStack.EMPTY;
        } else if (!carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(stack) || !stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!player.getInventory().add(stack) || !stack.isEmpty()) {
                player.drop(stack, false);
            }
        }
    }

    public boolean isClientCopy() {
        return clientCopy;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    // ---- syncing ----

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Makes clientCopy receive this menu's slots, cursor and data slots, now and on every broadcast. */
    public void linkClientCopy(AbstractContainerMenu clientCopy) {
        // Minecraft has no such method: its client menu is a separate object fed by network
        // packets, while here the synchronizer writes straight into the other menu object in the
        // same process.
        clientCopy.clientCopy = true;
        setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
                clientCopy.initializeContents(menu.getStateId(), menu, items, carried);
                for (int i = 0; i < data.length; i++) {
                    clientCopy.setData(i, data[i]);
                }
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                clientCopy.receiveSlot(menu, slot, stack);
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                clientCopy.setCarried(stack.copy());
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                clientCopy.setData(id, value);
            }
        });
    }

    private void initializeContents(int stateId, AbstractContainerMenu server, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) {
            receiveSlot(server, i, items.get(i));
        }
        this.carried = carried.copy();
        this.stateId = stateId;
    }

    /**
     * A slot update from the server copy. A container both copies share (the player's own
     * inventory in this one-process game) already holds the server's stack and is left alone.
     */
    private void receiveSlot(AbstractContainerMenu server, int index, ItemStack stack) {
        if (index < 0 || index >= slots.size()) {
            return;
        }
        Slot slot = slots.get(index);
        if (index < server.slots.size() && server.slots.get(index).container == slot.container) {
            return;
        }
        slot.set(stack.copy());
    }

    public void setItem(int slotIndex, int stateId, ItemStack stack) {
        getSlot(slotIndex).set(stack);
        this.stateId = stateId;
    }

    public void setData(int id, int value) {
        // An id outside the data slots is ignored here; in Minecraft the list lookup throws.
        if (id >= 0 && id < dataSlots.size()) {
            dataSlots.get(id).set(value);
        }
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem().copy();
            lastSlots.set(i, stack);
            items.add(stack);
        }
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).get();
            dataSlots.get(i).checkAndClearUpdateFlag();
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, items, carried.copy(), data);
        }
    }

    public void broadcastFullState() {
        sendAllDataToRemote();
    }

    /**
     * Only the synchronizer hears about changes here; Minecraft also tells each ContainerListener
     * added through addSlotListener about changed slots and data slots, and this stub has no way
     * to register one.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), current)) {
                ItemStack copy = current.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, copy);
                }
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, lastCarried.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            if (dataSlot.checkAndClearUpdateFlag() && synchronizer != null) {
                synchronizer.sendDataChange(this, i, dataSlot.get());
            }
        }
    }

    // ---- clicks ----

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Exceptions from the click reach the caller unchanged here; Minecraft wraps doClick in a
        // try/catch and rethrows any exception as a crash report that names the menu, slot, button
        // and input.
        doClick(slotIndex, button, input, player);
    }

    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        // Only pickup, shift-click, number-key swap, drop key and double click are handled; a
        // QUICK_CRAFT (drag) or CLONE (middle click) input matches no branch and changes nothing,
        // whereas Minecraft spreads a dragged stack over the slots it crossed and, for a creative
        // player, copies a full stack onto the cursor.
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotIndex == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (button == 0) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
                return;
            }
            if (slotIndex < 0 || slotIndex >= slots.size()) {
                return;
            }
            if (input == ContainerInput.QUICK_MOVE) {
                Slot slot = slots.get(slotIndex);
                if (!slot.mayPickup(player)) {
                    return;
                }
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotIndex);
                }
                return;
            }
            // Minecraft first lets the carried or clicked item take over the click, as bundles do,
            // before the plain pickup and place rules run; this stub has no such step, so every
            // item follows the rules below.
            Slot slot = slots.get(slotIndex);
            ItemStack inSlot = slot.getItem();
            if (inSlot.isEmpty()) {
                if (!carried.isEmpty()) {
                    int count = button == 0 ? carried.getCount() : 1;
                    carried = slot.safeInsert(carried, count);
                }
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int count = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    slot.tryRemove(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        carried = taken;
                        slot.onTake(player, taken);
                    });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        int count = button == 0 ? carried.getCount() : 1;
                        carried = slot.safeInsert(carried, count);
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        ItemStack placed = carried;
                        carried = inSlot;
                        slot.setByPlayer(placed, inSlot);
                        slot.onTake(player, inSlot);
                    }
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int room = carried.getMaxStackSize() - carried.getCount();
                    slot.tryRemove(inSlot.getCount(), room, player).ifPresent(taken -> {
                        carried.grow(taken.getCount());
                        slot.onTake(player, taken);
                    });
                }
            }
            slot.setChanged();
        } else if (input == ContainerInput.SWAP && slotIndex >= 0 && slotIndex < slots.size()
                && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotIndex);
            ItemStack source = inventory.getItem(button);
            ItemStack inSlot = slot.getItem();
            if (source.isEmpty() && inSlot.isEmpty()) {
                return;
            }
            if (source.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, inSlot);
                    slot.setByPlayer(ItemStack.EMPTY, inSlot);
                    slot.onTake(player, inSlot);
                }
            } else if (inSlot.isEmpty()) {
                if (slot.mayPlace(source)) {
                    int max = slot.getMaxStackSize(source);
                    if (source.getCount() > max) {
                        slot.setByPlayer(source.split(max));
                    } else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(source);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
                int max = slot.getMaxStackSize(source);
                if (source.getCount() > max) {
                    slot.setByPlayer(source.split(max), inSlot);
                    slot.onTake(player, inSlot);
                    if (!inventory.add(inSlot) || !inSlot.isEmpty()) {
                        player.drop(inSlot, true);
                    }
                } else {
                    inventory.setItem(button, inSlot);
                    slot.setByPlayer(source, inSlot);
                    slot.onTake(player, inSlot);
                }
            }
        } else if (input == ContainerInput.THROW && carried.isEmpty() && slotIndex >= 0 && slotIndex < slots.size()) {
            Slot slot = slots.get(slotIndex);
            int count = button == 0 ? 1 : slot.getItem().getCount();
            if (slot.mayPickup(player)) {
                ItemStack taken = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!taken.isEmpty()) {
                    player.drop(taken, true);
                }
            }
        } else if (input == ContainerInput.PICKUP_ALL && slotIndex >= 0 && slotIndex < slots.size()) {
            Slot clickedSlot = slots.get(slotIndex);
            if (!carried.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = button == 0 ? 0 : slots.size() - 1; i >= 0 && i < slots.size()
                            && carried.getCount() < carried.getMaxStackSize(); i += button == 0 ? 1 : -1) {
                        Slot slot = slots.get(i);
                        ItemStack stack = slot.getItem();
                        if (slot.hasItem() && ItemStack.isSameItemSameComponents(stack, carried) && slot.mayPickup(player)
                                && canTakeItemForPickAll(carried, slot)
                                && (pass != 0 || stack.getCount() != stack.getMaxStackSize())) {
                            ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                            carried.grow(taken.getCount());
                        }
                    }
                }
            }
        }
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    /**
     * Moves stack into slots start..end-1 (backwards when reverse): first onto matching stacks,
     * then into empty slots that accept it. True when anything moved; stack is shrunk.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
