/*
 * Opens a settings screen for a personal compactor item in the player's own inventory, found by
 * its inventory index, which the client reads from the open buffer. A ghost slot shows the chosen
 * target: clicking it with an item sets the target, and shift-clicking or throwing clears it. On
 * the server the clicked item is resolved to a compacting recipe's result, which is saved onto the
 * compactor stack. An off-screen, inactive preview slot holds that recipe's ingredient and reaches
 * the client through normal slot sync. Clicks that would move the compactor itself are ignored, so
 * the menu keeps its source stack.
 */
package com.minetix.miniworkers.menu;

import com.minetix.miniworkers.item.PersonalCompactorItem;
import com.minetix.miniworkers.logic.CompactingRecipeResolver;
import com.minetix.miniworkers.registry.ModItems;
import com.minetix.miniworkers.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class PersonalCompactorMenu extends AbstractContainerMenu {
    /**
     * Slot indices: target 0, preview 1, main inventory 2 to 28, hotbar 29 to 37; PLAYER_END is
     * exclusive.
     */
    public static final int TARGET_SLOT = 0;
    private static final int PREVIEW_SLOT = 1;
    private static final int PLAYER_START = 2;
    private static final int HOTBAR_START = 29;
    private static final int PLAYER_END = 38;

    private final Inventory playerInventory;
    /**
     * An index into the player's Inventory, not a menu slot index.
     */
    private final int sourceSlot;
    private final SimpleContainer targetInventory = new SimpleContainer(1);
    private final SimpleContainer previewInventory = new SimpleContainer(1);

    public PersonalCompactorMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, buffer.readVarInt());
    }

    public PersonalCompactorMenu(int containerId, Inventory playerInventory, int sourceSlot) {
        super(ModMenus.PERSONAL_COMPACTOR.get(), containerId);
        this.playerInventory = playerInventory;
        this.sourceSlot = sourceSlot;

        // Both sides seed the target from the item, but only the server computes the preview here.
        this.targetInventory.setItem(TARGET_SLOT, PersonalCompactorItem.getTarget(getCompactorStack()));
        this.refreshPreview();

        this.addSlot(new GhostTargetSlot(this.targetInventory, 0, 80, 35));
        this.addSlot(new PreviewSlot(this.previewInventory, 0));

        this.addStandardInventorySlots(playerInventory, 8, 84);
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        // Clicks on the target never reach vanilla handling, so nothing is taken from or put into
        // the ghost slot. Inputs other than pickup, quick move and throw are ignored.
        if (slotIndex == TARGET_SLOT) {
            if (containerInput == ContainerInput.PICKUP) {
                this.setTargetFromClicked(this.getCarried());
            } else if (containerInput == ContainerInput.QUICK_MOVE || containerInput == ContainerInput.THROW) {
                this.setTargetFromClicked(ItemStack.EMPTY);
            }

            return;
        }

        if (slotIndex == PREVIEW_SLOT) {
            return;
        }

        // Blocks clicks on the compactor's own slot and number-key swaps into it, so the stack the
        // menu reads and writes stays in place.
        if (this.affectsSourceSlot(slotIndex, buttonNum, containerInput)) {
            return;
        }

        super.clicked(slotIndex, buttonNum, containerInput, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Only player slots move; the ghost and preview slots fall outside this range.
        if (slotIndex < PLAYER_START || slotIndex >= PLAYER_END) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem() || this.isSourceSlot(slot)) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Main-inventory items go to the hotbar and hotbar items to the main inventory; for
        // example, menu index 10 moves into 29 to 37.
        boolean moved = slotIndex < HOTBAR_START
                ? this.moveItemStackTo(stack, HOTBAR_START, PLAYER_END, false)
                : this.moveItemStackTo(stack, PLAYER_START, HOTBAR_START, false);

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

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the source slot no longer holds a personal compactor, including
        // when the index is out of range and the stack is EMPTY.
        return this.getCompactorStack().is(ModItems.PERSONAL_COMPACTOR.get());
    }

    public ItemStack getTarget() {
        return this.targetInventory.getItem(TARGET_SLOT);
    }

    public ItemStack getRecipeIngredient() {
        return this.previewInventory.getItem(0);
    }

    private void setTargetFromClicked(ItemStack clicked) {
        // Only one item is kept; an empty click clears the target.
        ItemStack target = clicked.isEmpty() ? ItemStack.EMPTY : clicked.copyWithCount(1);

        // On the server the clicked item is first treated as an ingredient and then as a result,
        // and the matching recipe's result becomes the target. With no recipe the clicked item is
        // kept. The client keeps the raw item until slot sync overwrites it.
        if (this.playerInventory.player.level() instanceof ServerLevel serverLevel && !target.isEmpty()) {
            ItemStack clickedCandidate = target;
            target = CompactingRecipeResolver.resolveByIngredient(serverLevel, clickedCandidate)
                    .or(() -> CompactingRecipeResolver.resolveByTarget(serverLevel, clickedCandidate))
                    .map(recipe -> recipe.result().copyWithCount(1))
                    .orElse(target);
        }

        this.targetInventory.setItem(TARGET_SLOT, target);

        // The target is saved to the item only on the server, so the stored value is the resolved
        // one.
        if (this.playerInventory.player.level() instanceof ServerLevel) {
            PersonalCompactorItem.setTarget(this.getCompactorStack(), target);
        }

        this.refreshPreview();
        this.playerInventory.setChanged();
        // Pushes the new target and preview to the client right away.
        this.broadcastChanges();
    }

    /**
     * On the client the preview stays empty; the server's synced value replaces it.
     */
    private void refreshPreview() {
        ItemStack ingredient = ItemStack.EMPTY;

        if (this.playerInventory.player.level() instanceof ServerLevel serverLevel) {
            ingredient = CompactingRecipeResolver.resolve(serverLevel, this.targetInventory.getItem(TARGET_SLOT))
                    .map(recipe -> recipe.ingredient().copyWithCount(1))
                    .orElse(ItemStack.EMPTY);
        }

        this.previewInventory.setItem(0, ingredient);
    }

    private ItemStack getCompactorStack() {
        return this.sourceSlot >= 0 && this.sourceSlot < this.playerInventory.getContainerSize()
                ? this.playerInventory.getItem(this.sourceSlot)
                : ItemStack.EMPTY;
    }

    /**
     * For SWAP, the button number is compared with the source inventory index, which catches a
     * number-key swap aimed at the compactor's slot from any menu slot.
     */
    private boolean affectsSourceSlot(int slotIndex, int buttonNum, ContainerInput containerInput) {
        if (slotIndex >= 0 && slotIndex < this.slots.size() && this.isSourceSlot(this.slots.get(slotIndex))) {
            return true;
        }

        return containerInput == ContainerInput.SWAP && buttonNum == this.sourceSlot;
    }

    private boolean isSourceSlot(Slot slot) {
        return slot.container == this.playerInventory && slot.getContainerSlot() == this.sourceSlot;
    }

    /**
     * Display-only: placing and taking are both refused, so the shown item changes only through
     * clicked.
     */
    private static final class GhostTargetSlot extends Slot {
        private GhostTargetSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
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
        public boolean isFake() {
            return true;
        }
    }

    /**
     * Drawn off-screen and never active or highlightable; its contents still sync to the client,
     * where getRecipeIngredient reads them.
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
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean isHighlightable() {
            return false;
        }
    }
}
