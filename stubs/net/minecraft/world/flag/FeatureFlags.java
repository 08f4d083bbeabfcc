// Stand-in for Minecraft's FeatureFlags: only what Mini Workers calls.
package net.minecraft.world.flag;

/** The stand-in has one feature set: vanilla. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet("vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {
    }
}
