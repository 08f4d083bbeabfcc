// Stand-in for Minecraft's NbtOps: the tag format, for callers that hand a format to a codec.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Object> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }
}
