// Stand-in for Minecraft's VertexConsumer: only what Mini Workers and the recording collector use.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        net.minecraft.world.phys.Vec3 p = pose.transformPosition(x, y, z);
        return addVertex((float) p.x, (float) p.y, (float) p.z);
    }

    default VertexConsumer setColor(int argb) {
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    /**
     * The normal goes through the pose's linear part, not through a separate normal matrix as in
     * Minecraft.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        net.minecraft.world.phys.Vec3 n = pose.transformNormal(x, y, z);
        return setNormal((float) n.x, (float) n.y, (float) n.z);
    }
}
