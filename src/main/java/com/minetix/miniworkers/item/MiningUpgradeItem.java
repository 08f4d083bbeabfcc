/*
 * A plain item whose only added behaviour is a three-line gray tooltip built from translation
 * keys, so its wording lives in the language files rather than in code.
 */
package com.minetix.miniworkers.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class MiningUpgradeItem extends Item {
    public MiningUpgradeItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder,
            TooltipFlag tooltipFlag
    ) {
        // The lines are added in a fixed order: install, tier, then permanent. Each is styled gray
        // on its own, and the stack and flags are ignored, so every stack shows identical text.
        tooltipAdder.accept(Component.translatable("item.miniworkers.mining_upgrade.tooltip.install")
                .withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.translatable("item.miniworkers.mining_upgrade.tooltip.tier")
                .withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.translatable("item.miniworkers.mining_upgrade.tooltip.permanent")
                .withStyle(ChatFormatting.GRAY));
    }
}
