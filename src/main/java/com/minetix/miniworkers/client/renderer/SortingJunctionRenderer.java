/*
 * Draws the item held inside a sorting junction as it travels from its input side to its current
 * output side. Each frame, extractRenderState runs first. It copies the directions, the
 * interpolated progress and a distance-based detail level from the block entity into the render
 * state. submit then reads only that state to position, turn, scale and draw either the real item
 * or a shared iron-block parcel. shouldRender applies the same distance test, so distant or empty
 * junctions are skipped before extraction.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity;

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

public class SortingJunctionRenderer
        implements BlockEntityRenderer<SortingJunctionBlockEntity, SortingJunctionRenderState> {
    private final ItemModelResolver itemModelResolver;
    /**
     * One parcel model shared by every junction this renderer draws; it is built lazily in
     * extractRenderState on the first TOKEN frame.
     */
    private final TransportParcelVisual parcelVisual;

    public SortingJunctionRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
        this.parcelVisual = new TransportParcelVisual(this.itemModelResolver);
    }

    @Override
    public SortingJunctionRenderState createRenderState() {
        return new SortingJunctionRenderState();
    }

    @Override
    public void extractRenderState(SortingJunctionBlockEntity blockEntity,
                                   SortingJunctionRenderState renderState,
                                   float partialTicks,
                                   Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The default extraction fills base fields such as lightCoords, which submit passes to the
        // draw calls, so it must run before any early return.
        BlockEntityRenderer.super.extractRenderState(
                blockEntity,
                renderState,
                partialTicks,
                cameraPosition,
                breakProgress
        );

        // The fields below are not reset here. submit returns at once on HIDDEN, so any values
        // left from an earlier frame are never read.
        if (!blockEntity.hasInternalItem()) {
            renderState.visualLod = TransportItemVisuals.VisualLod.HIDDEN;
            return;
        }

        BlockState blockState = blockEntity.getBlockState();
        renderState.inputDirection = SortingJunctionBlock.getInputDirection(blockState);
        renderState.outputDirection = blockEntity.getCurrentOutputDirection();
        // Progress is interpolated with partialTicks so motion stays smooth between game ticks.
        renderState.progress = blockEntity.getRenderProgress(partialTicks);
        renderState.visualLod = TransportItemVisuals.getLod(blockEntity.getBlockPos(), cameraPosition);

        // At TOKEN range only the shared parcel is drawn, so the held item's model is not
        // resolved.
        if (renderState.visualLod == TransportItemVisuals.VisualLod.TOKEN) {
            parcelVisual.prepare(blockEntity.getLevel());
            return;
        }

        // getLod can still return HIDDEN here, for example with a null camera position, and then
        // nothing more is prepared.
        if (renderState.visualLod != TransportItemVisuals.VisualLod.FULL_ITEM) {
            return;
        }

        // Casting the packed position from long to int keeps its low 32 bits, which gives each
        // block position its own seed.
        this.itemModelResolver.updateForTopItem(
                renderState.item,
                blockEntity.getInternalItemForRendering(),
                ItemDisplayContext.FIXED,
                blockEntity.getLevel(),
                null,
                (int) blockEntity.getBlockPos().asLong()
        );
    }

    @Override
    public void submit(SortingJunctionRenderState renderState,
                       PoseStack poseStack,
                       SubmitNodeCollector submitNodeCollector,
                       CameraRenderState cameraRenderState) {
        if (renderState.visualLod == TransportItemVisuals.VisualLod.HIDDEN) {
            return;
        }

        Direction inputDirection = renderState.inputDirection;
        Direction outputDirection = renderState.outputDirection;
        Direction movementDirection = TransportItemVisuals.getMovementDirection(
                inputDirection,
                outputDirection,
                renderState.progress
        );
        Vec3 routePosition = TransportItemVisuals.getRoutePosition(
                inputDirection,
                outputDirection,
                renderState.progress
        );

        poseStack.pushPose();
        // Route offsets stay within ±0.49 on each axis, so adding 0.5 keeps the item inside the
        // block; progress 0 from a north input puts it at z = 0.5 - 0.49 = 0.01.
        poseStack.translate(
                0.5 + routePosition.x(),
                0.5 + routePosition.y(),
                0.5 + routePosition.z()
        );
        // Rotation comes after translation so the item turns about its own position rather than
        // the block corner.
        TransportItemVisuals.rotateForDirection(poseStack, movementDirection);
        // Tokens are drawn at about half the size of full items, 0.115 against 0.22.
        float renderScale = renderState.visualLod == TransportItemVisuals.VisualLod.FULL_ITEM
                ? TransportItemVisuals.FULL_ITEM_SCALE
                : TransportItemVisuals.TOKEN_SCALE;
        poseStack.scale(renderScale, renderScale, renderScale);

        if (renderState.visualLod == TransportItemVisuals.VisualLod.FULL_ITEM) {
            renderState.item.submit(poseStack, submitNodeCollector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        } else {
            parcelVisual.submit(poseStack, submitNodeCollector, renderState.lightCoords);
        }
        poseStack.popPose();
    }

    @Override
    public boolean shouldRender(SortingJunctionBlockEntity blockEntity, Vec3 cameraPosition) {
        // Uses the same distance bands as extraction, so a junction more than 48 blocks away or
        // holding no item is culled before its state is extracted.
        return blockEntity.hasInternalItem()
                && TransportItemVisuals.getLod(blockEntity.getBlockPos(), cameraPosition)
                != TransportItemVisuals.VisualLod.HIDDEN;
    }
}
