// Stand-in for Minecraft's StreamCodec: only what Mini Workers and the stand-in host use.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

/** Writes a value into a buffer and reads it back. Immutable values travel as themselves. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /** A codec that puts the value itself into an in-memory buffer; for immutable values. */
    static <B extends FriendlyByteBuf, V> StreamCodec<B, V> ofValue(Class<V> type) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return buffer.readObject(type);
            }

            @Override
            public void encode(B buffer, V value) {
                buffer.writeObject(value);
            }
        };
    }
}
