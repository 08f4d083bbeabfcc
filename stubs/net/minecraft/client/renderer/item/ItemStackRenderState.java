// Stand-in for Minecraft's ItemStackRenderState: the resolved item to draw, submitted to the collector.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;
    private @Nullable ItemDisplayContext displayContext;
    private int seed;

    public void clear() {
        stack = ItemStack.EMPTY;
        displayContext = null;
        seed = 0;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    void set(ItemStack stack, ItemDisplayContext displayContext, int seed) {
        // Minecraft's state holds resolved model layers, not the stack; this stub keeps a copy of
        // the stack and submits it whole.
        this.stack = stack.copy();
        this.displayContext = displayContext;
        this.seed = seed;
    }

    public ItemStack stack() {
        return stack;
    }

    public @Nullable ItemDisplayContext displayContext() {
        return displayContext;
    }

    public int seed() {
        return seed;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        if (!isEmpty()) {
            collector.submitItem(poseStack, stack, displayContext, lightCoords, overlayCoords, outlineColor);
        }
    }
}
