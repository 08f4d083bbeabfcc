/*
 * Bundles what a mini worker should do: an optional target with an approach, a visual state, a
 * held item, and optional look and fishing targets with a bite flag. The compact constructor
 * rejects nulls, stores immutable positions and a copy of the item. The accessor hands out further
 * copies, so the stored stack is never shared.
 */
package com.minetix.miniworkers.entity;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public record MiniWorkerDirective(
        Optional<BlockPos> target,
        MiniWorkerApproach approach,
        MiniWorkerVisualState visualState,
        ItemStack heldItem,
        Optional<BlockPos> lookTarget,
        Optional<BlockPos> fishingTarget,
        boolean fishingBite
) {
    /**
     * Shorthand constructor for directives with no look or fishing target and no bite.
     */
    public MiniWorkerDirective(
            Optional<BlockPos> target,
            MiniWorkerApproach approach,
            MiniWorkerVisualState visualState,
            ItemStack heldItem
    ) {
        this(target, approach, visualState, heldItem, Optional.empty(), Optional.empty(), false);
    }

    public MiniWorkerDirective {
        target = Objects.requireNonNull(target).map(BlockPos::immutable);
        approach = Objects.requireNonNull(approach);
        visualState = Objects.requireNonNull(visualState);
        // Copying on the way in stops later changes to the caller's stack from altering this
        // directive.
        heldItem = Objects.requireNonNull(heldItem).copy();
        lookTarget = Objects.requireNonNull(lookTarget).map(BlockPos::immutable);
        fishingTarget = Objects.requireNonNull(fishingTarget).map(BlockPos::immutable);
    }

    @Override
    public ItemStack heldItem() {
        return heldItem.copy();
    }
}
