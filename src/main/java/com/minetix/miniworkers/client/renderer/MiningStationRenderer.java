/*
 * Draws a floating quarry head above a mining station's locked area, with a drill and an optional
 * probe column hanging from it. extractRenderState runs first each frame: it decides visibility
 * and activity from the block entity, eases the head between the previous and current target
 * columns, sizes the probe from the machine phase, and resolves four item models into the render
 * state. submit reads only that render state and stacks the models at the stored offsets.
 * shouldRender replaces the default range check with a box spanning the station, the area and the
 * head, so the head is still drawn when it is far from the station block.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.logic.mining.MiningArea;
import com.minetix.miniworkers.logic.mining.MiningStationTier;
import com.minetix.miniworkers.logic.mining.QuarryMachinePhase;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class MiningStationRenderer implements BlockEntityRenderer<MiningStationBlockEntity, MiningStationRenderState> {
    private final ItemModelResolver itemModelResolver;

    public MiningStationRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public MiningStationRenderState createRenderState() {
        return new MiningStationRenderState();
    }

    @Override
    public void extractRenderState(
            MiningStationBlockEntity blockEntity,
            MiningStationRenderState renderState,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay
    ) {
        BlockEntityRenderer.super.extractRenderState(
                blockEntity,
                renderState,
                partialTicks,
                cameraPosition,
                crumblingOverlay
        );
        // The models are cleared before the early return below, so a hidden station leaves head
        // empty and submit bails out on its isEmpty check instead of drawing stale models.
        renderState.head.clear();
        renderState.core.clear();
        renderState.drill.clear();
        renderState.probeTip.clear();

        MiningArea area = blockEntity.getLockedArea();
        // All three must hold: unified quarry mode, a locked area, and the station either enabled
        // or showing its preview.
        renderState.visible = blockEntity.isUnifiedQuarryMode()
                && area != null
                && (blockEntity.isEnabled() || blockEntity.isQuarryPreviewActive());
        // Game time and model resolution both need the level, so a null level is treated like a
        // hidden station.
        if (!renderState.visible || blockEntity.getLevel() == null) {
            return;
        }

        MiningStationBlockEntity.WorkStatus status = blockEntity.getWorkStatus();
        // Any status not listed here leaves the head still, with no hover or spin, and forces
        // probeExtension to 0.
        renderState.active = status == MiningStationBlockEntity.WorkStatus.OPERATING
                || status == MiningStationBlockEntity.WorkStatus.PUMPING_WATER
                || status == MiningStationBlockEntity.WorkStatus.MOVING_EXTRACTOR
                || status == MiningStationBlockEntity.WorkStatus.SCANNING
                || status == MiningStationBlockEntity.WorkStatus.LOWERING_PROBE
                || status == MiningStationBlockEntity.WorkStatus.PULLING_UP
                || status == MiningStationBlockEntity.WorkStatus.CLEARING_OBSTRUCTION
                || status == MiningStationBlockEntity.WorkStatus.MAINTAINING_SHAFT
                || status == MiningStationBlockEntity.WorkStatus.CLEARING_CURRENT_LAYER
                || status == MiningStationBlockEntity.WorkStatus.FINDING_WATER_SOURCE
                || status == MiningStationBlockEntity.WorkStatus.SEALING_WATER;
        renderState.pumpingWater = status == MiningStationBlockEntity.WorkStatus.PUMPING_WATER;
        renderState.sealingWater = status == MiningStationBlockEntity.WorkStatus.SEALING_WATER;
        renderState.ageInTicks = blockEntity.getLevel().getGameTime() + partialTicks;
        renderState.machinePhase = blockEntity.getQuarryMachinePhase();

        BlockPos target = blockEntity.getCurrentTarget();
        BlockPos previousTarget = blockEntity.getQuarryPreviousVisualTarget();
        // Block-edge centre of the area: minX 0 and maxX 4 give (0 + 4 + 1) * 0.5 = 2.5, the
        // middle of five blocks.
        double centerX = (area.minX() + area.maxX() + 1.0D) * 0.5D;
        double centerZ = (area.minZ() + area.maxZ() + 1.0D) * 0.5D;
        // Fallbacks chain: with no previous target the head starts from the area centre, and with
        // no current target it stays at the previous position, so it does not move.
        double previousX = previousTarget != null ? previousTarget.getX() + 0.5D : centerX;
        double previousZ = previousTarget != null ? previousTarget.getZ() + 0.5D : centerZ;
        double desiredX = target != null ? target.getX() + 0.5D : previousX;
        double desiredZ = target != null ? target.getZ() + 0.5D : previousZ;
        // Progress is time since the move began divided by the phase duration, clamped to 0..1,
        // and only during MOVE_TO_COLUMN with a positive duration; in every other case the head
        // sits at its destination. The duration check also keeps the division away from zero.
        float moveProgress = renderState.machinePhase == QuarryMachinePhase.MOVE_TO_COLUMN && blockEntity.getQuarryPhaseDuration() > 0
                ? Mth.clamp((renderState.ageInTicks - blockEntity.getQuarryTargetMoveStartedGameTime()) / blockEntity.getQuarryPhaseDuration(), 0.0F, 1.0F)
                : 1.0F;
        // Smoothstep 3t² − 2t³ eases the start and end of the slide: t = 0.25 becomes 0.15625 and
        // t = 0.5 stays 0.5.
        moveProgress = moveProgress * moveProgress * (3.0F - 2.0F * moveProgress);
        double headWorldX = Mth.lerp(moveProgress, previousX, desiredX);
        double headWorldZ = Mth.lerp(moveProgress, previousZ, desiredZ);
        BlockPos stationPos = blockEntity.getBlockPos();
        // submit translates by these values directly, so they are stored relative to the station
        // block. The head floats 1.35 blocks above the area's surface.
        renderState.headX = headWorldX - stationPos.getX();
        renderState.headY = area.surfaceY() + 1.35D - stationPos.getY();
        renderState.headZ = headWorldZ - stationPos.getZ();
        // A zero or negative duration counts as a finished phase.
        float phaseProgress = blockEntity.getQuarryPhaseDuration() <= 0
                ? 1.0F
                : Mth.clamp((renderState.ageInTicks - blockEntity.getQuarryPhaseStartedGameTime())
                / blockEntity.getQuarryPhaseDuration(), 0.0F, 1.0F);
        // During LOWER_PROBE the probe grows with phase progress. It is fully out for EXTRACT,
        // PULL_UP and FINALIZE, and retracted in every other phase, when inactive, or with no
        // target.
        renderState.probeExtension = renderState.active && target != null
                ? (renderState.machinePhase == QuarryMachinePhase.LOWER_PROBE
                ? phaseProgress
                : renderState.machinePhase == QuarryMachinePhase.EXTRACT
                || renderState.machinePhase == QuarryMachinePhase.PULL_UP
                || renderState.machinePhase == QuarryMachinePhase.FINALIZE ? 1.0F : 0.0F)
                : 0.0F;
        // Length is the drop from surfaceY + 0.8 to target Y + 0.65, floored at 0, times the
        // extension. With surface 64 and target Y 60 that is 64.8 − 60.65 = 4.15, or 2.075 halfway
        // through lowering.
        renderState.probeLength = target == null
                ? 0.0D
                : Math.max(0.0D, area.surfaceY() + 0.8D - (target.getY() + 0.65D)) * renderState.probeExtension;
        // A probe of 0.2 blocks or less is not drawn, so a barely extended stub does not flicker
        // under the drill.
        renderState.probeVisible = renderState.probeLength > 0.2D;

        // The seed is the packed position cut to its low 32 bits. The other three models XOR it
        // with different constants so each gets its own seed.
        this.itemModelResolver.updateForTopItem(
                renderState.head,
                new ItemStack(Items.HOPPER),
                ItemDisplayContext.FIXED,
                blockEntity.getLevel(),
                null,
                (int) stationPos.asLong()
        );
        this.itemModelResolver.updateForTopItem(
                renderState.core,
                new ItemStack(getTierCore(blockEntity.getTier())),
                ItemDisplayContext.FIXED,
                blockEntity.getLevel(),
                null,
                (int) stationPos.asLong() ^ 0x51A7
        );
        this.itemModelResolver.updateForTopItem(
                renderState.drill,
                new ItemStack(Items.IRON_BLOCK),
                ItemDisplayContext.FIXED,
                blockEntity.getLevel(),
                null,
                (int) stationPos.asLong() ^ 0x2D11
        );
        // Pumping takes precedence over sealing. Any other status shows pointed dripstone.
        this.itemModelResolver.updateForTopItem(
                renderState.probeTip,
                new ItemStack(renderState.pumpingWater
                        ? Items.SPONGE
                        : renderState.sealingWater
                        ? Items.COBBLESTONE
                        : Items.POINTED_DRIPSTONE),
                ItemDisplayContext.FIXED,
                blockEntity.getLevel(),
                null,
                (int) stationPos.asLong() ^ 0x6A31
        );
    }

    @Override
    public void submit(MiningStationRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!renderState.visible || renderState.head.isEmpty()) {
            return;
        }

        // A 0.045-block bob at 0.18 radians per tick, which repeats about every 35 ticks. Core,
        // drill and probe all add the same hover, so the whole assembly rises and falls together.
        float hover = renderState.active ? Mth.sin(renderState.ageInTicks * 0.18F) * 0.045F : 0.0F;
        // Each part gets its own push and pop, so its translate, rotate and scale never carry into
        // the next part.
        poseStack.pushPose();
        poseStack.translate(renderState.headX, renderState.headY + hover, renderState.headZ);
        if (renderState.active) {
            // Spins 2.4 degrees per tick, halved to 1.2 while pumping. Only the head rotates.
            poseStack.rotateDegrees(Axis.YP, renderState.ageInTicks * (renderState.pumpingWater ? 1.2F : 2.4F));
        }
        poseStack.scale(0.72F, 0.72F, 0.72F);
        renderState.head.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(renderState.headX, renderState.headY + 0.12F + hover, renderState.headZ);
        poseStack.scale(0.38F, 0.38F, 0.38F);
        renderState.core.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        poseStack.pushPose();
        // The drill hangs 0.52 below the head, squashed narrow and tall.
        poseStack.translate(renderState.headX, renderState.headY - 0.52F + hover, renderState.headZ);
        poseStack.scale(0.18F, 0.34F, 0.18F);
        renderState.drill.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        if (renderState.probeVisible) {
            submitProbe(renderState, poseStack, collector, hover);
        }
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Also the radius that shouldRender below compares against, squared: 128² = 16384.
     */
    public int getViewDistance() {
        return 128;
    }

    @Override
    public boolean shouldRender(MiningStationBlockEntity blockEntity, Vec3 cameraPos) {
        MiningArea area = blockEntity.getLockedArea();
        // Without a locked area there is no head to place, so the default range check applies.
        if (area == null) {
            return BlockEntityRenderer.super.shouldRender(blockEntity, cameraPos);
        }
        BlockPos pos = blockEntity.getBlockPos();
        // X and Z cover both the station and the area. Y runs from the lower of station and area
        // minY up to at least three blocks above the surface, so the floating head is included,
        // and the box is then widened by 2 blocks on every side.
        AABB visualBounds = new AABB(
                Math.min(pos.getX(), area.minX()),
                Math.min(pos.getY(), area.minY()),
                Math.min(pos.getZ(), area.minZ()),
                Math.max(pos.getX() + 1, area.maxX() + 1),
                Math.max(pos.getY() + 2, area.surfaceY() + 3),
                Math.max(pos.getZ() + 1, area.maxZ() + 1)
        ).inflate(2.0D);
        // Squared distance avoids a square root. It is 0 when the camera is inside the box.
        return visualBounds.distanceToSqr(cameraPos) <= getViewDistance() * getViewDistance();
    }

    private static void submitProbe(MiningStationRenderState renderState, PoseStack poseStack, SubmitNodeCollector collector, float hover) {
        // One segment per started block, clamped to 1..12: a length of 4.15 gives 5 segments.
        int segments = Math.min(12, Math.max(1, (int) Math.ceil(renderState.probeLength)));
        for (int segment = 0; segment < segments; segment++) {
            double progress;
            // Up to 12 blocks, segment centres are spread evenly, e.g. 0.1, 0.3 … 0.9 of the
            // length for 5 segments. Longer probes place 6 segments one block apart down from the
            // head and 6 one block apart up from the tip. For length 20, segment 0 sits 0.5 blocks
            // down and segment 6 sits 14.5 blocks down, so nothing is drawn between 5.5 and 14.5.
            if (renderState.probeLength <= 12.0D) {
                progress = (segment + 0.5D) / segments;
            } else if (segment < 6) {
                progress = (segment + 0.5D) / renderState.probeLength;
            } else {
                progress = 1.0D - (segments - segment - 0.5D) / renderState.probeLength;
            }
            poseStack.pushPose();
            poseStack.translate(
                    renderState.headX,
                    renderState.headY + hover - renderState.probeLength * progress,
                    renderState.headZ
            );
            // The drill model is reused as a thin shaft piece, and the tip item sits at the full
            // probe length.
            poseStack.scale(0.10F, 0.42F, 0.10F);
            renderState.drill.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        poseStack.pushPose();
        poseStack.translate(renderState.headX, renderState.headY + hover - renderState.probeLength, renderState.headZ);
        poseStack.scale(0.32F, 0.32F, 0.32F);
        renderState.probeTip.submit(poseStack, collector, renderState.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }

    /**
     * The switch expression has no default, so it must name every MiningStationTier constant to
     * compile.
     */
    private static Item getTierCore(MiningStationTier tier) {
        return switch (tier) {
            case BASIC -> Items.RAW_COPPER_BLOCK;
            case IRON -> Items.IRON_BLOCK;
            case DIAMOND -> Items.DIAMOND_BLOCK;
            case NETHERITE -> Items.NETHERITE_BLOCK;
        };
    }
}
