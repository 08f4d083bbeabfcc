// Stand-in for Minecraft's EntityDimensions: only what Mini Workers calls.
package net.minecraft.world.entity;

/**
 * No attachment points, unlike Minecraft's EntityDimensions, which carries them.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    /** Eye height defaults to 85% of the height. */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) {
        return fixed || factor == 1.0F ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }
}
