// Stand-in for Minecraft's BuiltInLootTables: only what Mini Workers and the stand-in call.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;

/**
 * Keys of the vanilla loot tables the mod reads, and their small stand-in contents (the fishing
 * tables: fish, junk, treasure). getTable is what the server's loot table lookup answers.
 */
public final class BuiltInLootTables {
    public static final ResourceKey<Registry<LootTable>> LOOT_TABLE_REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));

    public static final ResourceKey<LootTable> FISHING = key("gameplay/fishing");
    public static final ResourceKey<LootTable> FISHING_JUNK = key("gameplay/fishing/junk");
    public static final ResourceKey<LootTable> FISHING_TREASURE = key("gameplay/fishing/treasure");
    public static final ResourceKey<LootTable> FISHING_FISH = key("gameplay/fishing/fish");

    private static Map<ResourceKey<LootTable>, LootTable> tables;

    private BuiltInLootTables() {
    }

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(LOOT_TABLE_REGISTRY, Identifier.withDefaultNamespace(path));
    }

    /** The table under key, or LootTable.EMPTY when the stand-in has none. */
    public static synchronized LootTable getTable(ResourceKey<LootTable> key) {
        // Vanilla loot tables come from data packs and are looked up through the server, but here
        // three fishing tables are built in code on the first call. FISHING itself gets no entry
        // and so yields EMPTY, whereas in vanilla it picks among the junk, treasure and fish
        // tables. These treasure entries also carry no enchantments, unlike the vanilla ones.
        if (tables == null) {
            tables = new LinkedHashMap<>();
            tables.put(FISHING_FISH, LootTable.lootTable()
                    .add(Items.COD, 60)
                    .add(Items.SALMON, 25)
                    .add(Items.TROPICAL_FISH, 2)
                    .add(Items.PUFFERFISH, 13)
                    .build());
            tables.put(FISHING_JUNK, LootTable.lootTable()
                    .add(Items.LILY_PAD, 17)
                    .add(Items.LEATHER_BOOTS, 10, 1, 1, true)
                    .add(Items.LEATHER, 10)
                    .add(Items.BONE, 10)
                    .add(Items.STRING, 5)
                    .add(Items.FISHING_ROD, 2, 1, 1, true)
                    .add(Items.BOWL, 10)
                    .add(Items.STICK, 5)
                    .add(Items.INK_SAC, 1, 10, 10, false)
                    .add(Items.ROTTEN_FLESH, 10)
                    .build());
            tables.put(FISHING_TREASURE, LootTable.lootTable()
                    .add(Items.BOW, 1, 1, 1, true)
                    .add(Items.ENCHANTED_BOOK, 1)
                    .add(Items.FISHING_ROD, 1, 1, 1, true)
                    .add(Items.NAME_TAG, 1)
                    .add(Items.NAUTILUS_SHELL, 1)
                    .add(Items.SADDLE, 1)
                    .build());
        }
        return tables.getOrDefault(key, LootTable.EMPTY);
    }
}
