// Stand-in for Minecraft's UUIDUtil: only what Mini Workers and the stand-in host call.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
    /** UUIDs are immutable, so a saved one is handed back as it is. */
    public static final Codec<UUID> CODEC = Codec.token("uuid");

    private UUIDUtil() {
    }
}
