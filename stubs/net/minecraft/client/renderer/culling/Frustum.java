// Stand-in for Minecraft's Frustum: here a view box around the camera (the stand-in has no screen to aim).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private final double camX;
    private final double camY;
    private final double camZ;
    private final double viewDistance;

    public Frustum(double camX, double camY, double camZ, double viewDistance) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
        this.viewDistance = viewDistance;
    }

    public boolean isVisible(AABB box) {
        return box.intersects(new AABB(camX - viewDistance, camY - viewDistance, camZ - viewDistance,
                camX + viewDistance, camY + viewDistance, camZ + viewDistance));
    }
}
