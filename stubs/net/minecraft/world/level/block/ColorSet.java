// Stand-in for the game's set of sixteen dyed variants of a block (Blocks.WOOL): only what Mini Workers calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.DyeColor;

/** One block per dye colour. */
public final class ColorSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor color : DyeColor.values()) {
            byColor.put(color, factory.apply(color));
        }
    }

    public T pick(DyeColor color) {
        return byColor.get(color);
    }

    public T white() {
        return pick(DyeColor.WHITE);
    }

    public Iterable<T> all() {
        return byColor.values();
    }
}
