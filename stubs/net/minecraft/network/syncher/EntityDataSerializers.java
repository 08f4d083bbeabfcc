// Stand-in for Minecraft's EntityDataSerializers: only what Mini Workers calls.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * These serializers only copy values and carry no network codec, unlike Minecraft's, which also
 * write values to a buffer.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>(v -> v);
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>(ItemStack::copy);
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>(BlockPos::immutable);
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS =
            new EntityDataSerializer<>(v -> v.map(BlockPos::immutable));

    private EntityDataSerializers() {
    }
}
