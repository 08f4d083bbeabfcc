// Stand-in for Minecraft's PathComputationType: only what Mini Workers calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
