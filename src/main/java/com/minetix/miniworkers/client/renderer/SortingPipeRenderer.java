/*
 * Draws the item inside a sorting pipe along its path from the input side to the output side.
 * extractRenderState copies both directions, the interpolated progress and a camera-distance
 * detail level into a SortingPipeRenderState. submit reads only that state and asks
 * TransportItemVisuals for the position and heading at that progress. It then draws either the
 * full item model or the shared parcel token. For redstone valve pipes the drawn progress is
 * capped, so the item stops at the gate.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.minetix.miniworkers.block.RedstoneValvePipeBlock;
import com.minetix.miniworkers.block.SortingPipeBlock;
import com.minetix.miniworkers.blockentity.SortingPipeBlockEntity;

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

import org.jspecify.annotations.Nullable;

public class SortingPipeRenderer implements BlockEntityRenderer<SortingPipeBlockEntity, SortingPipeRenderState> {
    private final ItemModelResolver itemModelResolver;
    private final TransportParcelVisual parcelVisual;

    public SortingPipeRenderer(final BlockEntityRendererProvider.Context context) {
        itemModelResolver = context.itemModelResolver();
        parcelVisual = new TransportParcelVisual(itemModelResolver);
    }

    @Override
    public SortingPipeRenderState createRenderState() {
        return new SortingPipeRenderState();
    }

    @Override
    public void extractRenderState(final SortingPipeBlockEntity blockEntity, final SortingPipeRenderState state, final float partialTicks, final Vec3 cameraPos, final ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPos, breakProgress);
        if (!blockEntity.hasInternalItem()) {
            // Only the detail level is reset. HIDDEN is what makes submit skip drawing, so the
            // other fields may hold values from an earlier item.
            state.visualLod = TransportItemVisuals.VisualLod.HIDDEN;
            return;
        }
        final BlockState blockState = blockEntity.getBlockState();
        state.facing = SortingPipeBlock.getOutputDirection(blockState);
        state.inputDirection = SortingPipeBlock.getInputDirection(blockState);
        state.progress = blockEntity.getRenderProgress(partialTicks);
        if (blockState.getBlock() instanceof RedstoneValvePipeBlock) {
            // A valve pipe shows its item no further than ITEM_GATE_PROGRESS. For example, if the
            // block entity reports 0.9 and the gate value is lower, the item is drawn at the gate
            // instead.
            state.progress = Math.min(state.progress, RedstoneValvePipeBlock.ITEM_GATE_PROGRESS);
        }
        state.visualLod = TransportItemVisuals.getLod(blockEntity.getBlockPos(), cameraPos);
        // Tokens need no item model, so the item state is left as it was and only the parcel
        // visual is prepared for this level.
        if (state.visualLod == TransportItemVisuals.VisualLod.TOKEN) {
            parcelVisual.prepare(blockEntity.getLevel());
            return;
        }
        if (state.visualLod != TransportItemVisuals.VisualLod.FULL_ITEM) {
            return;
        }
        // The packed position, truncated to its low 32 bits, serves as a per-pipe seed for model
        // resolution.
        itemModelResolver.updateForTopItem(state.item, blockEntity.getInternalItemForRendering(), ItemDisplayContext.FIXED, blockEntity.getLevel(), null, (int)blockEntity.getBlockPos().asLong());
    }

    @Override
    public void submit(final SortingPipeRenderState state, final PoseStack poseStack, final SubmitNodeCollector nodes, final CameraRenderState cameraRenderState) {
        if (state.visualLod == TransportItemVisuals.VisualLod.HIDDEN) {
            return;
        }
        final Direction inputDirection = state.inputDirection;
        final Direction outputDirection = state.facing;
        // Heading and position are derived from the same two sides and the same progress, so the
        // rotation applied below matches where the item is placed.
        final Direction direction = TransportItemVisuals.getMovementDirection(inputDirection, outputDirection, state.progress);
        final Vec3 offset = TransportItemVisuals.getRoutePosition(inputDirection, outputDirection, state.progress);
        poseStack.pushPose();
        poseStack.translate(0.5 + offset.x, 0.5 + offset.y, 0.5 + offset.z);
        TransportItemVisuals.rotateForDirection(poseStack, direction);
        // Full items and tokens use separate scales. Any detail level other than FULL_ITEM takes
        // the token scale and the parcel path.
        final float itemScale = state.visualLod == TransportItemVisuals.VisualLod.FULL_ITEM ? TransportItemVisuals.FULL_ITEM_SCALE : TransportItemVisuals.TOKEN_SCALE;
        poseStack.scale(itemScale, itemScale, itemScale);
        if (state.visualLod == TransportItemVisuals.VisualLod.FULL_ITEM) {
            state.item.submit(poseStack, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        } else {
            parcelVisual.submit(poseStack, nodes, state.lightCoords);
        }
        // The pop pairs with pushPose above, so this pipe's translate, rotate and scale do not
        // affect later draws.
        poseStack.popPose();
    }

    @Override
    public boolean shouldRender(final SortingPipeBlockEntity blockEntity, final Vec3 cameraPosition) {
        // Mirrors the checks in extractRenderState, so pipes that would be HIDDEN can be culled
        // without building state.
        return blockEntity.hasInternalItem() && TransportItemVisuals.getLod(blockEntity.getBlockPos(), cameraPosition) != TransportItemVisuals.VisualLod.HIDDEN;
    }
}
