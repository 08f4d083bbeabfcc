// Stand-in for Minecraft's PacketListener: only what the stand-in host needs.
package net.minecraft.network;

/** The side a packet is handled on; packets here are plain in-process copies. */
public interface PacketListener {
}
