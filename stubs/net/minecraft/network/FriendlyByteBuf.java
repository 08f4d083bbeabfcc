// Stand-in for Minecraft's FriendlyByteBuf: only what Mini Workers and the stand-in host call.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/**
 * A plain in-memory buffer: values are read back in the order they were written. Reading past
 * the end or reading a value of another kind throws, as a malformed packet would.
 */
public class FriendlyByteBuf {
    private final List<Object> values;
    private int readIndex;

    public FriendlyByteBuf() {
        this(new ArrayList<>());
    }

    protected FriendlyByteBuf(List<Object> values) {
        this.values = values;
    }

    /** The written values (host use, to make the copy the other side reads). */
    protected List<Object> values() {
        return values;
    }

    public void writeObject(Object value) {
        values.add(value);
    }

    public <T> T readObject(Class<T> type) {
        if (readIndex >= values.size()) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer at " + readIndex);
        }
        Object value = values.get(readIndex);
        if (!type.isInstance(value)) {
            throw new IllegalStateException("Buffer holds " + value + " where a " + type.getSimpleName() + " is read");
        }
        readIndex++;
        return type.cast(value);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeObject(value);
        return this;
    }

    public int readVarInt() {
        return readObject(Integer.class);
    }

    public FriendlyByteBuf writeInt(int value) {
        writeObject(value);
        return this;
    }

    public int readInt() {
        return readObject(Integer.class);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        writeObject(value);
        return this;
    }

    public boolean readBoolean() {
        return readObject(Boolean.class);
    }

    public FriendlyByteBuf writeLong(long value) {
        writeObject(value);
        return this;
    }

    public long readLong() {
        return readObject(Long.class);
    }

    public FriendlyByteBuf writeUtf(String value) {
        writeObject(value);
        return this;
    }

    public String readUtf() {
        return readObject(String.class);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeObject(pos.immutable());
        return this;
    }

    public BlockPos readBlockPos() {
        return readObject(BlockPos.class);
    }

    public int readableBytes() {
        return values.size() - readIndex;
    }
}
