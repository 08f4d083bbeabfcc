// Stand-in for Minecraft's SectionPos: only what Mini Workers and the stand-in host call.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    /** The 16-block section (or chunk) coordinate holding a block coordinate. */
    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }

    public static int blockToSectionCoord(double blockCoord) {
        return (int) Math.floor(blockCoord) >> 4;
    }

    public static int sectionToBlockCoord(int sectionCoord) {
        return sectionCoord << 4;
    }

    public static int sectionRelative(int blockCoord) {
        return blockCoord & 15;
    }
}
