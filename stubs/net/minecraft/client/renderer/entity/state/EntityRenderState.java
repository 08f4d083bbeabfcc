// Stand-in for Minecraft's EntityRenderState: the per-frame snapshot of an entity a renderer draws from.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

public class EntityRenderState {
    public static final int NO_OUTLINE = 0;

    public @Nullable EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public int outlineColor = NO_OUTLINE;
    public int lightCoords = 0xF000F0;
}
