/*
 * A carried item that keeps compacting a server player's inventory toward a chosen target item,
 * using a nine-input crafting recipe found by CompactingRecipeResolver. Using the item opens
 * PersonalCompactorMenu tied to the hand's inventory slot, and the chosen target is stored on the
 * stack as a data component through setTarget and getTarget. On each inventory tick, only the
 * first compactor in the player's main item list acts. It resolves the target's recipe through a
 * cache that is emptied whenever the server's recipe map object changes, then calls
 * PersonalCompactorService.compact and plays a quiet sound when that returns a nonzero count.
 */
package com.minetix.miniworkers.item;

import com.minetix.miniworkers.logic.CompactingRecipeResolver;
import com.minetix.miniworkers.logic.PersonalCompactorService;
import com.minetix.miniworkers.menu.PersonalCompactorMenu;
import com.minetix.miniworkers.registry.ModDataComponents;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class PersonalCompactorItem extends Item {
    /**
     * Maps each target to its resolved recipe, also storing Optional.empty so a target with no
     * usable recipe is not searched again on every tick. The map sits on the Item, which the game
     * registers once, so every stack of this item and every player shares it.
     */
    private final Map<ItemResource, Optional<CompactingRecipeResolver.CompactingRecipe>> recipeCache = new HashMap<>();
    /**
     * The recipe map the cache was filled from. It is compared by reference, not equals, so any
     * new map object, such as after a reload, empties the cache.
     */
    private Object cachedRecipeMap;

    public PersonalCompactorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand usedHand) {
        // The menu is only opened on the server, but both sides return SUCCESS.
        if (player instanceof ServerPlayer serverPlayer) {
            // 40 is the offhand slot index
            int sourceSlot = usedHand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40;
            // The same slot goes to the server-side menu constructor and into the open-menu
            // buffer, so the client can build its menu against the same inventory slot.
            serverPlayer.openMenu(
                    new SimpleMenuProvider(
                            (containerId, playerInventory, menuPlayer) ->
                                    new PersonalCompactorMenu(containerId, playerInventory, sourceSlot),
                            Component.translatable("container.miniworkers.personal_compactor")
                    ),
                    buffer -> buffer.writeVarInt(sourceSlot)
            );
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // The identity check means a player carrying several compactors still gets only one
        // compaction pass per tick, from the first one found.
        if (!(entity instanceof ServerPlayer player) || !isFirstCarriedCompactor(player.getInventory(), stack)) {
            return;
        }

        ItemStack target = getTarget(stack);
        if (target.isEmpty()) {
            return;
        }

        Optional<CompactingRecipeResolver.CompactingRecipe> recipe = resolveCached(level, target);
        // A missing recipe, or a zero return from compact, ends the tick before the sound, so an
        // idle compactor stays silent.
        if (recipe.isEmpty() || PersonalCompactorService.compact(player.getInventory(), recipe.get()) == 0) {
            return;
        }

        // A null player plays the sound to everyone nearby, including the holder. The volume of
        // 0.25 keeps the repeated effect quiet, and the pitch is raised slightly to 1.15.
        level.playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                SoundSource.PLAYERS,
                0.25F,
                1.15F
        );
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder,
            TooltipFlag tooltipFlag
    ) {
        tooltipAdder.accept(Component.translatable("item.miniworkers.personal_compactor.tooltip.configure")
                .withStyle(ChatFormatting.GRAY));
        // The second line shows either the target's name or the inactive text, depending on
        // whether a target component is set.
        ItemStack target = getTarget(stack);
        tooltipAdder.accept((target.isEmpty()
                ? Component.translatable("item.miniworkers.personal_compactor.tooltip.inactive")
                : Component.translatable("item.miniworkers.personal_compactor.tooltip.target", target.getHoverName()))
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Returns a fresh one-item stack of the stored target, or ItemStack.EMPTY when the component
     * is absent or empty. The count of 1 matches what resolveByTarget insists on.
     */
    public static ItemStack getTarget(ItemStack compactor) {
        ItemResource target = compactor.getOrDefault(
                ModDataComponents.PERSONAL_COMPACTOR_TARGET.get(),
                ItemResource.EMPTY
        );
        return target.isEmpty() ? ItemStack.EMPTY : target.toStack(1);
    }

    /**
     * An empty target removes the component instead of storing an empty value, so getTarget's
     * default covers both cases. ItemResource.of keeps the item and its components but not the
     * count.
     */
    public static void setTarget(ItemStack compactor, ItemStack target) {
        if (target.isEmpty()) {
            compactor.remove(ModDataComponents.PERSONAL_COMPACTOR_TARGET.get());
        } else {
            compactor.set(ModDataComponents.PERSONAL_COMPACTOR_TARGET.get(), ItemResource.of(target));
        }
    }

    /**
     * Fetches the current recipe map on each call. Only when it is a different object from last
     * time are all cached entries dropped before the lookup.
     */
    private Optional<CompactingRecipeResolver.CompactingRecipe> resolveCached(ServerLevel level, ItemStack target) {
        Object recipeMap = level.getServer().getRecipeManager().recipeMap();
        if (recipeMap != cachedRecipeMap) {
            cachedRecipeMap = recipeMap;
            recipeCache.clear();
        }
        ItemResource targetResource = ItemResource.of(target);
        // The key ignores count, while the resolver is given the original stack. An empty result
        // is cached just like a found recipe, so an ambiguous or unusable target is resolved at
        // most once per recipe map.
        return recipeCache.computeIfAbsent(targetResource, resource -> CompactingRecipeResolver.resolve(level, target));
    }

    /**
     * Walks the main item list in slot order and stops at the first compactor. The result is true
     * only if that one is this exact stack instance, checked with ==, and false when the list
     * holds no compactor at all.
     */
    private static boolean isFirstCarriedCompactor(Inventory inventory, ItemStack stack) {
        for (ItemStack candidate : inventory.getNonEquipmentItems()) {
            if (candidate.getItem() instanceof PersonalCompactorItem) {
                return candidate == stack;
            }
        }
        return false;
    }
}
