// Stand-in for Minecraft's PoseStack: a stack of affine transforms that keeps the real matrix.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import com.mojang.math.Quaternion;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.phys.Vec3;

public class PoseStack {
    /**
     * Each pose is a row-major double array with no separate normal matrix, where Minecraft's Pose
     * keeps a float Matrix4f plus a Matrix3f for normals.
     */
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(identity()));
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("popPose without pushPose");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public boolean isEmpty() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        System.arraycopy(identity(), 0, last().matrix, 0, 16);
    }

    public void translate(double x, double y, double z) {
        double[] m = last().matrix;
        for (int row = 0; row < 3; row++) {
            m[row * 4 + 3] += m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z;
        }
    }

    public void scale(float x, float y, float z) {
        double[] m = last().matrix;
        for (int row = 0; row < 3; row++) {
            m[row * 4] *= x;
            m[row * 4 + 1] *= y;
            m[row * 4 + 2] *= z;
        }
    }

    public void mulPose(Quaternion rotation) {
        double[] m = last().matrix;
        double[] r = rotation.toMatrix3();
        for (int row = 0; row < 3; row++) {
            double a = m[row * 4], b = m[row * 4 + 1], c = m[row * 4 + 2];
            m[row * 4] = a * r[0] + b * r[3] + c * r[6];
            m[row * 4 + 1] = a * r[1] + b * r[4] + c * r[7];
            m[row * 4 + 2] = a * r[2] + b * r[5] + c * r[8];
        }
    }

    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    public void rotateAround(Quaternion rotation, float x, float y, float z) {
        translate(x, y, z);
        mulPose(rotation);
        translate(-x, -y, -z);
    }

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** One entry of the stack: a row-major 4x4 affine matrix. */
    public static final class Pose {
        final double[] matrix;

        Pose(double[] matrix) {
            this.matrix = matrix;
        }

        public Pose copy() {
            return new Pose(matrix.clone());
        }

        public Vec3 transformPosition(double x, double y, double z) {
            double[] m = matrix;
            return new Vec3(
                    m[0] * x + m[1] * y + m[2] * z + m[3],
                    m[4] * x + m[5] * y + m[6] * z + m[7],
                    m[8] * x + m[9] * y + m[10] * z + m[11]);
        }

        /** Direction through the linear part only, normalised. */
        public Vec3 transformNormal(double x, double y, double z) {
            // Normals go through the linear part itself, so after an uneven scale they differ from
            // Minecraft, whose normal matrix takes the inverse scale.
            double[] m = matrix;
            double nx = m[0] * x + m[1] * y + m[2] * z;
            double ny = m[4] * x + m[5] * y + m[6] * z;
            double nz = m[8] * x + m[9] * y + m[10] * z;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            return length == 0 ? new Vec3(0, 0, 0) : new Vec3(nx / length, ny / length, nz / length);
        }

        /** The scale along the pose's local x, y and z axes. */
        public Vec3 scale() {
            double[] m = matrix;
            return new Vec3(
                    Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]),
                    Math.sqrt(m[1] * m[1] + m[5] * m[5] + m[9] * m[9]),
                    Math.sqrt(m[2] * m[2] + m[6] * m[6] + m[10] * m[10]));
        }
    }
}
