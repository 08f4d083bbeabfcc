// Stand-in for Minecraft's LevelEvent: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int SOUND_DISPENSER_DISPENSE = 1000;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
    public static final int PARTICLES_AND_SOUND_PLANT_GROWTH = 1505;

    private LevelEvent() {
    }
}
