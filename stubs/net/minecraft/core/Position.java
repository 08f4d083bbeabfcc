// Stand-in for Minecraft's Position: only what Mini Workers and the stand-in host call.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
