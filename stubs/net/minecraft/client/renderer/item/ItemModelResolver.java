// Stand-in for Minecraft's ItemModelResolver: fills an ItemStackRenderState with the stack to draw.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) {
            // Only a copy of the stack is kept here; Minecraft resolves the item's model layers
            // into the state.
            state.set(stack, displayContext, seed);
        }
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
        updateForTopItem(state, stack, displayContext, entity.level(), entity, entity.getId());
    }
}
