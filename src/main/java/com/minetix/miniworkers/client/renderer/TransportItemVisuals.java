/*
 * Shared math for drawing items that move through transport blocks: picking a detail level from
 * camera distance, placing an item along its route and turning it to face its motion. Straight
 * routes are linear between two faces. Bends weight the input side by (1-t)² and the output side
 * by t², with t taken from a precomputed arc-length table so speed stays even. Positions are
 * offsets from the block center, scaled by END_OFFSET.
 */
package com.minetix.miniworkers.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class TransportItemVisuals {
    public static final float FULL_ITEM_SCALE = 0.22F;
    public static final float TOKEN_SCALE = 0.115F;
    /**
     * Slightly short of half a block, so items at either end stay just inside the block.
     */
    private static final double END_OFFSET = 0.49;
    private static final int CURVE_LENGTH_SAMPLES = 32;
    private static final double[] CURVE_LENGTHS = createCurveLengthTable();
    /**
     * The last entry holds the full arc length; createCurveLengthTable must run first, which the
     * order of the declarations ensures.
     */
    private static final double CURVE_TOTAL_LENGTH = CURVE_LENGTHS[CURVE_LENGTH_SAMPLES];
    /**
     * Squared thresholds are compared with squared distance, so no square root is needed: up to 24
     * blocks shows the full item, up to 48 a token.
     */
    private static final double FULL_ITEM_RENDER_DISTANCE_SQR = 24.0 * 24.0;
    private static final double TOKEN_RENDER_DISTANCE_SQR = 48.0 * 48.0;

    private TransportItemVisuals() {
    }

    public static VisualLod getLod(BlockPos blockPos, @Nullable Vec3 cameraPosition) {
        if (cameraPosition == null) {
            return VisualLod.HIDDEN;
        }

        double x = blockPos.getX() + 0.5 - cameraPosition.x();
        double y = blockPos.getY() + 0.5 - cameraPosition.y();
        double z = blockPos.getZ() + 0.5 - cameraPosition.z();
        // Measured from the block center; 30 blocks away gives 900, above 576 but not above 2304,
        // so TOKEN.
        double distanceSqr = x * x + y * y + z * z;

        if (distanceSqr <= FULL_ITEM_RENDER_DISTANCE_SQR) {
            return VisualLod.FULL_ITEM;
        }
        return distanceSqr <= TOKEN_RENDER_DISTANCE_SQR ? VisualLod.TOKEN : VisualLod.HIDDEN;
    }

    public static Vec3 getRoutePosition(Direction inputDirection, Direction outputDirection, float progress) {
        double eased = Mth.clamp(progress, 0.0F, 1.0F);
        // Input and output on one axis give a straight path; north to south at progress 0.5 gives
        // z = lerp(0.5, -1, 1) × 0.49 = 0, the center.
        if (inputDirection.getAxis() == outputDirection.getAxis()) {
            return new Vec3(
                    Mth.lerp(eased, inputDirection.getStepX(), outputDirection.getStepX()) * END_OFFSET,
                    Mth.lerp(eased, inputDirection.getStepY(), outputDirection.getStepY()) * END_OFFSET,
                    Mth.lerp(eased, inputDirection.getStepZ(), outputDirection.getStepZ()) * END_OFFSET
            );
        }

        eased = remapCurveProgress(eased);
        // North input to east output at curve parameter 0.5 gives both weights 0.25, so the
        // position is (0.1225, 0, -0.1225).
        double inputWeight = (1.0 - eased) * (1.0 - eased);
        double outputWeight = eased * eased;
        return new Vec3(
                (inputDirection.getStepX() * inputWeight + outputDirection.getStepX() * outputWeight) * END_OFFSET,
                (inputDirection.getStepY() * inputWeight + outputDirection.getStepY() * outputWeight) * END_OFFSET,
                (inputDirection.getStepZ() * inputWeight + outputDirection.getStepZ() * outputWeight) * END_OFFSET
        );
    }

    // Maps linear progress to a curve parameter so items move along the bend at constant speed.
    private static double remapCurveProgress(double progress) {
        double targetLength = progress * CURVE_TOTAL_LENGTH;
        int low = 0;
        int high = CURVE_LENGTH_SAMPLES;

        // The search keeps low < high and stops when they are adjacent, leaving the target between
        // CURVE_LENGTHS[low] and CURVE_LENGTHS[high]. Progress 0 ends at low 0 and returns 0;
        // progress 1 ends at low 31, high 32 and returns 1.
        while (low + 1 < high) {
            int middle = (low + high) >>> 1;
            if (CURVE_LENGTHS[middle] < targetLength) {
                low = middle;
            } else {
                high = middle;
            }
        }

        // Linear interpolation inside one sample gives a fractional parameter, and the zero-length
        // check avoids dividing by zero.
        double segmentLength = CURVE_LENGTHS[high] - CURVE_LENGTHS[low];
        double segmentProgress = segmentLength > 0.0
                ? (targetLength - CURVE_LENGTHS[low]) / segmentLength
                : 0.0;
        return (low + segmentProgress) / CURVE_LENGTH_SAMPLES;
    }

    // Cumulative arc lengths of the curve, sampled at evenly spaced parameter values.
    private static double[] createCurveLengthTable() {
        double[] lengths = new double[CURVE_LENGTH_SAMPLES + 1];
        // The curve is traced in 2D as ((1-t)², t²). It has the same shape as any bend because the
        // input and output steps are perpendicular unit vectors. It starts at (1, 0), and
        // lengths[0] stays 0.
        double previousX = 1.0;
        double previousY = 0.0;

        for (int sample = 1; sample <= CURVE_LENGTH_SAMPLES; sample++) {
            double ratio = sample / (double) CURVE_LENGTH_SAMPLES;
            double weightX = (1.0 - ratio) * (1.0 - ratio);
            double weightY = ratio * ratio;
            lengths[sample] = lengths[sample - 1] + Math.hypot(weightX - previousX, weightY - previousY);
            previousX = weightX;
            previousY = weightY;
        }

        return lengths;
    }

    public static Direction getMovementDirection(Direction inputDirection, Direction outputDirection, float progress) {
        // The input is the side the item enters from, so for the first half it moves opposite to
        // it; from 0.5 on it heads toward the output.
        return progress < 0.5F ? inputDirection.getOpposite() : outputDirection;
    }

    public static void rotateForDirection(PoseStack poseStack, Direction direction) {
        // Horizontal directions turn by the direction's yaw and then tilt 90° about X; DOWN flips
        // 180°; UP needs no rotation.
        if (direction.getAxis().isHorizontal()) {
            poseStack.rotateDegrees(Axis.YP, -direction.toYRot());
            poseStack.rotateDegrees(Axis.XP, 90.0F);
        } else if (direction == Direction.DOWN) {
            poseStack.rotateDegrees(Axis.XP, 180.0F);
        }
    }

    public enum VisualLod {
        HIDDEN,
        TOKEN,
        FULL_ITEM
    }
}
