/*
 * Draws a quarry extractor entity as a hovering head with a core, a short drill and an optional
 * segmented probe column, all placed at the entity's own origin. extractRenderState copies
 * activity, mode, probe length and tier from the entity and resolves the four item models. submit
 * stacks them with the same offsets and scales the mining station renderer uses. Visibility
 * depends only on camera distance, while the culling box is stretched down by the probe length.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.minetix.miniworkers.entity.QuarryExtractorVisualEntity;
import com.minetix.miniworkers.logic.mining.MiningStationTier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

public class QuarryExtractorVisualRenderer extends EntityRenderer<QuarryExtractorVisualEntity, QuarryExtractorRenderState> {
    /**
     * Compared squared in shouldRender: 96² = 9216.
     */
    private static final double VIEW_DISTANCE = 96.0D;
    private final ItemModelResolver itemModelResolver;

    public QuarryExtractorVisualRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        // Both are zeroed, so no ground shadow is drawn under the floating head.
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    public QuarryExtractorRenderState createRenderState() {
        return new QuarryExtractorRenderState();
    }

    @Override
    public void extractRenderState(QuarryExtractorVisualEntity entity, QuarryExtractorRenderState renderState, float partialTicks) {
        super.extractRenderState(entity, renderState, partialTicks);
        // Clearing first means a stale model never carries over from the previous frame.
        renderState.head.clear();
        renderState.core.clear();
        renderState.probe.clear();
        renderState.probeTip.clear();
        renderState.active = entity.isVisuallyActive();
        renderState.mode = entity.getVisualMode();
        renderState.probeLength = entity.getProbeLength();

        // The entity id seeds each model. The other three XOR it with different constants so the
        // four seeds differ.
        this.itemModelResolver.updateForTopItem(
                renderState.head,
                new ItemStack(Items.HOPPER),
                ItemDisplayContext.FIXED,
                entity.level(),
                null,
                entity.getId()
        );
        this.itemModelResolver.updateForTopItem(
                renderState.core,
                new ItemStack(getTierCore(entity.getVisualTier())),
                ItemDisplayContext.FIXED,
                entity.level(),
                null,
                entity.getId() ^ 0x51A7
        );
        this.itemModelResolver.updateForTopItem(
                renderState.probe,
                new ItemStack(Items.IRON_BLOCK),
                ItemDisplayContext.FIXED,
                entity.level(),
                null,
                entity.getId() ^ 0x2D11
        );
        // Предмет на конце зонда выбирается по визуальному режиму.
        this.itemModelResolver.updateForTopItem(
                renderState.probeTip,
                new ItemStack(renderState.mode == 1
                ? Items.SPONGE
                : renderState.mode == 2
                ? Items.COBBLESTONE
                : renderState.mode == 3
                ? Items.COBBLED_DEEPSLATE
                : Items.IRON_BLOCK),
                ItemDisplayContext.FIXED,
                entity.level(),
                null,
                entity.getId() ^ 0x6A31
        );
    }

    @Override
    public void submit(QuarryExtractorRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // An empty head model means nothing was resolved this frame, so none of the parts are
        // drawn.
        if (renderState.head.isEmpty()) {
            return;
        }

        // A smaller, slower bob than the station head: 0.025 blocks at 0.12 radians per tick,
        // which repeats about every 52 ticks.
        float hover = renderState.active ? (float) Math.sin(renderState.ageInTicks * 0.12F) * 0.025F : 0.0F;
        poseStack.pushPose();
        poseStack.translate(0.0D, hover, 0.0D);
        if (renderState.active) {
            // Spins 2.2 degrees per tick whenever active. The mode does not change the speed.
            poseStack.rotateDegrees(Axis.YP, renderState.ageInTicks * 2.2F);
        }
        poseStack.scale(0.72F, 0.72F, 0.72F);
        renderState.head.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.0D, 0.12D + hover, 0.0D);
        poseStack.scale(0.38F, 0.38F, 0.38F);
        renderState.core.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.0D, -0.52D + hover, 0.0D);
        poseStack.scale(0.18F, 0.34F, 0.18F);
        renderState.probe.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        // The same 0.2-block threshold as the station keeps a tiny probe stub from being drawn.
        if (renderState.probeLength > 0.2F) {
            submitProbe(renderState, poseStack, collector, hover);
        }
    }

    @Override
    public boolean shouldRender(QuarryExtractorVisualEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ, float partialTicks) {
        // Visibility is decided only by squared distance from the entity position to the camera.
        return entity.distanceToSqr(cameraX, cameraY, cameraZ) <= VIEW_DISTANCE * VIEW_DISTANCE;
    }

    @Override
    protected boolean affectedByCulling(QuarryExtractorVisualEntity entity) {
        return true;
    }

    @Override
    protected AABB getBoundingBoxForCulling(QuarryExtractorVisualEntity entity, float partialTicks) {
        // The interpolated box is stretched downward by the probe length, at least 1 block, then
        // grown 1 block on every side. A 5-block probe therefore stays in the culling box while
        // only its lower end is on screen.
        return entity.getInterpolatedBoundingBox(partialTicks)
                .expandTowards(0.0D, -Math.max(1.0D, entity.getProbeLength()), 0.0D)
                .inflate(1.0D);
    }

    /**
     * Segment placement matches MiningStationRenderer.submitProbe: even spacing up to 12 blocks,
     * otherwise 6 segments below the head and 6 above the tip. Positions are measured from the
     * entity origin instead of a stored head offset.
     */
    private static void submitProbe(QuarryExtractorRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, float hover) {
        int segments = Math.min(12, Math.max(1, (int) Math.ceil(renderState.probeLength)));
        for (int segment = 0; segment < segments; segment++) {
            double progress;
            if (renderState.probeLength <= 12.0F) {
                progress = (segment + 0.5D) / segments;
            } else if (segment < 6) {
                progress = (segment + 0.5D) / renderState.probeLength;
            } else {
                progress = 1.0D - (segments - segment - 0.5D) / renderState.probeLength;
            }
            poseStack.pushPose();
            poseStack.translate(0.0D, hover - renderState.probeLength * progress, 0.0D);
            poseStack.scale(0.10F, 0.42F, 0.10F);
            renderState.probe.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        poseStack.pushPose();
        poseStack.translate(0.0D, hover - renderState.probeLength, 0.0D);
        poseStack.scale(0.32F, 0.32F, 0.32F);
        renderState.probeTip.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /**
     * The tier arrives as an ordinal and is converted back through MiningStationTier.byOrdinal
     * before choosing the core block.
     */
    private static Item getTierCore(int tierOrdinal) {
        return switch (MiningStationTier.byOrdinal(tierOrdinal)) {
            case BASIC -> Items.RAW_COPPER_BLOCK;
            case IRON -> Items.IRON_BLOCK;
            case DIAMOND -> Items.DIAMOND_BLOCK;
            case NETHERITE -> Items.NETHERITE_BLOCK;
        };
    }
}
