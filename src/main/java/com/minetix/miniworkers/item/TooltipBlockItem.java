/*
 * Adds fixed grey tooltip lines to a block item. The keys are copied once at construction, and
 * every hover appends them without looking at the stack, context, display settings or flag.
 */
package com.minetix.miniworkers.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * Block item that shows one grey tooltip line per translation key, in the order given.
 */
public class TooltipBlockItem extends BlockItem {
    private final String[] tooltipKeys;

    public TooltipBlockItem(Block block, Properties properties, String... tooltipKeys) {
        super(block, properties);
        // Because the array is copied, later changes to the caller's array leave the tooltip
        // unchanged. With no keys, no extra lines are added.
        this.tooltipKeys = tooltipKeys.clone();
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder,
            TooltipFlag tooltipFlag
    ) {
        for (String key : tooltipKeys) {
            tooltipAdder.accept(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        }
    }
}
