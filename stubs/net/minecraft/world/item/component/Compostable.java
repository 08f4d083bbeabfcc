// Stand-in for Minecraft's Compostable component: only what Mini Workers calls.
package net.minecraft.world.item.component;

import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** How much one item adds to a composter; vanilla items name a chance tier by reference. */
public record Compostable(ResolvableInt layers) {
}
