// Stand-in for Minecraft's ParticleOptions: only what Mini Workers and the stand-in host call.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
