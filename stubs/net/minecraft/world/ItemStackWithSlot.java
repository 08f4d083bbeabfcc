// Stand-in for Minecraft's ItemStackWithSlot: only what Mini Workers and the stand-in call.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import net.minecraft.world.item.ItemStack;

/** A stack saved with its slot number. */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = Codec.token("ItemStackWithSlot",
            entry -> new ItemStackWithSlot(entry.slot(), entry.stack().copy()));

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
