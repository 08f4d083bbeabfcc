// Stand-in for Minecraft's ItemLike: only what Mini Workers calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
