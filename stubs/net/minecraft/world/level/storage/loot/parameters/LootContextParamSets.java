// Stand-in for Minecraft's LootContextParamSets: only what Mini Workers calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet FISHING = new LootContextParamSet("fishing",
            Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL));

    private LootContextParamSets() {
    }
}
