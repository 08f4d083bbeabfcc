// Stand-in for Minecraft's LivingEntityRenderState: adds body turn, look and size of a living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public boolean isBaby;
    public int deathTime;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
}
