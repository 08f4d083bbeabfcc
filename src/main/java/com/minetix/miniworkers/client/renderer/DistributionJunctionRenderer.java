/*
 * Draws the item inside a distribution junction, sliding it from the input face to the block
 * centre. extractRenderState copies block-entity data into the render state and picks a detail
 * level from camera distance. submit then reads only that state to place, turn and scale either
 * the full item model or a small parcel token. shouldRender repeats the holding-item and distance
 * checks, so junctions with nothing to show can be culled.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.blockentity.DistributionJunctionBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class DistributionJunctionRenderer implements BlockEntityRenderer<DistributionJunctionBlockEntity, DistributionJunctionRenderState> {
    private final ItemModelResolver itemModelResolver;
    private final TransportParcelVisual parcelVisual;

    public DistributionJunctionRenderer(final BlockEntityRendererProvider.Context context) {
        itemModelResolver = context.itemModelResolver();
        // One parcel visual serves every junction this renderer draws; extractRenderState prepares
        // it before submit uses it.
        parcelVisual = new TransportParcelVisual(itemModelResolver);
    }

    @Override
    public DistributionJunctionRenderState createRenderState() {
        return new DistributionJunctionRenderState();
    }

    @Override
    public void extractRenderState(final DistributionJunctionBlockEntity blockEntity, final DistributionJunctionRenderState state, final float partialTicks, final Vec3 cameraPosition, final ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The base call fills the shared fields, including the light value that submit passes to
        // both drawing paths.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
        if (!blockEntity.hasInternalItem()) {
            // Only the detail level is reset here. HIDDEN alone makes submit draw nothing, so the
            // other fields may keep older values.
            state.visualLod = TransportItemVisuals.VisualLod.HIDDEN;
            return;
        }
        final BlockState blockState = blockEntity.getBlockState();
        state.inputDirection = DistributionJunctionBlock.getInputDirection(blockState);
        state.progress = blockEntity.getRenderProgress(partialTicks);
        state.visualLod = TransportItemVisuals.getLod(blockEntity.getBlockPos(), cameraPosition);
        // The token path needs no item model, so the item state is left unchanged and only the
        // parcel visual is readied for the level.
        if (state.visualLod == TransportItemVisuals.VisualLod.TOKEN) {
            parcelVisual.prepare(blockEntity.getLevel());
            return;
        }
        if (state.visualLod != TransportItemVisuals.VisualLod.FULL_ITEM) {
            return;
        }
        // The packed position, cut to its low 32 bits, gives each junction a fixed seed for the
        // model.
        itemModelResolver.updateForTopItem(state.item, blockEntity.getInternalItemForRendering(), ItemDisplayContext.FIXED, blockEntity.getLevel(), null, (int) blockEntity.getBlockPos().asLong());
    }

    @Override
    public void submit(final DistributionJunctionRenderState state, final PoseStack poseStack, final SubmitNodeCollector nodes, final CameraRenderState cameraRenderState) {
        if (state.visualLod == TransportItemVisuals.VisualLod.HIDDEN) {
            return;
        }
        final Direction inputDirection = state.inputDirection;
        final Direction direction = inputDirection.getOpposite();
        // The offset runs from half a block toward the input side down to zero. Example: input
        // NORTH (step z -1) at progress 0.5 gives z -0.25, so the item sits at z 0.25 within the
        // block.
        final Vec3 offset = new Vec3(inputDirection.getStepX(), 0.0, inputDirection.getStepZ()).scale(0.5 * (1.0 - state.progress));
        poseStack.pushPose();
        poseStack.translate(0.5 + offset.x, 0.5 + offset.y, 0.5 + offset.z);
        // The item is turned to face away from the input, the way it travels.
        TransportItemVisuals.rotateForDirection(poseStack, direction);
        final float itemScale = state.visualLod == TransportItemVisuals.VisualLod.FULL_ITEM ? TransportItemVisuals.FULL_ITEM_SCALE : TransportItemVisuals.TOKEN_SCALE;
        poseStack.scale(itemScale, itemScale, itemScale);
        if (state.visualLod == TransportItemVisuals.VisualLod.FULL_ITEM) {
            state.item.submit(poseStack, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        } else {
            parcelVisual.submit(poseStack, nodes, state.lightCoords);
        }
        // Popping restores the pose, so these transforms do not carry into later draws.
        poseStack.popPose();
    }

    @Override
    public boolean shouldRender(final DistributionJunctionBlockEntity blockEntity, final Vec3 cameraPosition) {
        return blockEntity.hasInternalItem() && TransportItemVisuals.getLod(blockEntity.getBlockPos(), cameraPosition) != TransportItemVisuals.VisualLod.HIDDEN;
    }
}
