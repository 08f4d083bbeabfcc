/*
 * Lazily resolves one iron-block item model and draws it as a small parcel token. prepare must
 * first succeed, which needs a non-null level, and until then submit draws nothing. The resolved
 * state is then kept and reused by every later call, whatever block is being drawn.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

final class TransportParcelVisual {
    private final ItemModelResolver itemModelResolver;

    /**
     * Null until the first prepare call with a level; once set it is never rebuilt.
     */
    @Nullable
    private ItemStackRenderState parcelState;

    TransportParcelVisual(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    void prepare(@Nullable Level level) {
        if (this.parcelState != null || level == null) {
            return;
        }

        this.parcelState = new ItemStackRenderState();
        // A fixed seed keeps the parcel's model resolution the same wherever it is drawn.
        this.itemModelResolver.updateForTopItem(
                this.parcelState,
                new ItemStack(Blocks.IRON_BLOCK),
                ItemDisplayContext.FIXED,
                level,
                null,
                0x4D57504C
        );
    }

    void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords) {
        // Skips when prepare has not yet run with a level, or when the resolved model has nothing
        // to draw.
        if (this.parcelState == null || this.parcelState.isEmpty()) {
            return;
        }

        this.parcelState.submit(poseStack, submitNodeCollector, lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }
}
