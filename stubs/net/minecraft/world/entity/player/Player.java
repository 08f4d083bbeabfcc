// Stand-in for Minecraft's Player: only what Mini Workers calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A player in survival mode: an inventory (the hands are the selected hotbar slot and slot 40),
 * the open menu (its own inventory menu when none is open) and the messages shown to it, kept in
 * {@link #messages} for the host to print.
 */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Chat and overlay messages shown to this player, oldest first, while no listener is set. */
    public final List<Message> messages = new ArrayList<>();
    /** Host hook: hears every chat and overlay message shown to this player (instead of the list). */
    public @Nullable MessageListener messageListener;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return getCustomName() != null ? getCustomName() : Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    /** Sneaking makes a click the secondary use (e.g. placing against a usable block). */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isCreative() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /** A player's head turns with its view. */
    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        setYHeadRot(yRot);
    }

    // ---- hands and equipment live in the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int index = inventory.slotFor(slot);
        return index == Inventory.NOT_FOUND_INDEX ? ItemStack.EMPTY : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int index = inventory.slotFor(slot);
        if (index != Inventory.NOT_FOUND_INDEX) {
            inventory.setItem(index, stack);
        }
    }

    /** Puts as much of the stack as fits into the inventory (the stack shrinks); true when any went in. */
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Drops the stack as an item entity at the player's feet. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, false);
    }

    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }

    // ---- menus

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void closeContainer() {
        doCloseContainer();
    }

    /** The open menu is told it was removed and the player's own menu is current again. */
    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
        }
        containerMenu = inventoryMenu;
    }

    public boolean hasContainerOpen() {
        return containerMenu != inventoryMenu;
    }

    // ---- messages

    public void displayClientMessage(Component message, boolean overlay) {
        if (messageListener != null) {
            messageListener.message(message, overlay);
        } else {
            messages.add(new Message(message, overlay));
        }
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    /** Returns and clears the collected messages. */
    public List<Message> takeMessages() {
        List<Message> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }

    // ---- ticking and death

    @Override
    public void tick() {
        super.tick();
        inventory.tick();
    }

    /** A player who dies keeps its things and is back at full health where it stands. */
    @Override
    public void die(DamageSource source) {
        sendSystemMessage(Component.literal(name + " died"));
        setHealth(getMaxHealth());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.setSelectedSlot(Math.clamp(input.getIntOr("SelectedItemSlot", 0), 0, Inventory.SELECTION_SIZE - 1));
    }

    public record Message(Component text, boolean overlay) {
    }

    @FunctionalInterface
    public interface MessageListener {
        void message(Component text, boolean overlay);
    }
}
