// Stand-in for Minecraft's Packet: only what Mini Workers and the stand-in host call.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message to the listener's side; here a plain object passed within the process. */
public interface Packet<T extends PacketListener> {
}
