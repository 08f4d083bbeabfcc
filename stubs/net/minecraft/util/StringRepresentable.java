// Stand-in for Minecraft's StringRepresentable: only what Mini Workers and the stand-in host call.
package net.minecraft.util;

/** A value with a lowercase name used in block state strings and saved data. */
public interface StringRepresentable {
    String getSerializedName();
}
