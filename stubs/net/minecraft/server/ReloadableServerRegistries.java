// Stand-in for Minecraft's ReloadableServerRegistries: only what Mini Workers and the stand-in host use.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The server's loot tables (the stand-in's built-in tables). */
    public static final class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return BuiltInLootTables.getTable(key);
        }
    }
}
