// Stand-in for Minecraft's RegistryFriendlyByteBuf: only what Mini Workers and the stand-in host call.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

/** The buffer menus' extra data travels in; copy() gives the other side's buffer, read from the start. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
        super();
    }

    private RegistryFriendlyByteBuf(List<Object> values) {
        super(values);
    }

    public RegistryFriendlyByteBuf copy() {
        return new RegistryFriendlyByteBuf(new ArrayList<>(values()));
    }
}
