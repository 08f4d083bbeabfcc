// Stand-in for Minecraft's FluidTags: the vanilla fluid tags Mini Workers reads, with their members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.define(Registries.FLUID, "water", "water", "flowing_water");
    public static final TagKey<Fluid> LAVA = TagKey.define(Registries.FLUID, "lava", "lava", "flowing_lava");

    private FluidTags() {
    }
}
