// Stand-in for Minecraft's FeatureFlagSet: only what Mini Workers calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private final String name;

    FeatureFlagSet(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
