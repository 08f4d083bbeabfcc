// Stand-in for Minecraft's LookControl: only what Mini Workers calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Turns the mob's head toward a wanted point, at most the given degrees per tick; without a
 * request the head turns back toward the body.
 */
public class LookControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z, 10.0F, 40.0F);
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtRequested = true;
    }

    public boolean isLookingAtTarget() {
        return lookAtRequested;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    /**
     * Here a request turns the head for one tick only, and the head is never clamped to the body;
     * Minecraft keeps a request for two ticks, resets pitch each tick and limits how far the head
     * turns from the body.
     */
    public void tick() {
        if (!lookAtRequested) {
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), mob.yBodyRot, 10.0F));
            return;
        }
        lookAtRequested = false;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getEyeY();
        double dz = wantedZ - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5) {
            float targetYRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYHeadRot(rotateTowards(mob.getYHeadRot(), targetYRot, yMaxRotSpeed));
        }
        if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
            float targetXRot = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            mob.setXRot(rotateTowards(mob.getXRot(), targetXRot, xMaxRotAngle));
        }
    }

    protected static float rotateTowards(float from, float to, float maxDelta) {
        float delta = (float) Math.IEEEremainder(to - from, 360.0);
        return from + Math.clamp(delta, -maxDelta, maxDelta);
    }
}
