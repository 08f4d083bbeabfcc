// Stand-in for Minecraft's loot context parameter set: only what Mini Workers calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The parameters a kind of loot roll must have. */
public record LootContextParamSet(String name, Set<LootContextParam<?>> required) {
}
