// Stand-in for Minecraft's EntityTypes: only what Mini Workers calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** The vanilla entity types the mod and the host use, registered under minecraft: ids on first use. */
public final class EntityTypes {
    public static final EntityType<Chicken> CHICKEN = register("chicken",
            EntityType.Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F).eyeHeight(0.644F).clientTrackingRange(10));
    public static final EntityType<Cow> COW = register("cow",
            EntityType.Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F).clientTrackingRange(10));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).noLootTable().sized(0.25F, 0.25F)
                    .eyeHeight(0.2125F).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<Pig> PIG = register("pig",
            EntityType.Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F).eyeHeight(0.765F).clientTrackingRange(10));
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>createNothing(MobCategory.MISC).noLootTable().sized(0.6F, 1.8F).eyeHeight(1.62F)
                    .clientTrackingRange(32).updateInterval(2));
    public static final EntityType<Sheep> SHEEP = register("sheep",
            EntityType.Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F).eyeHeight(1.235F).clientTrackingRange(10));

    private EntityTypes() {
    }

    /** Host hook: forces the vanilla types to exist and be registered. */
    public static void bootstrap() {
    }

    /**
     * This runs from the static field initialisers, so all six types register when the class is
     * first initialised, which calling the empty bootstrap() triggers.
     */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
        EntityType<T> type = builder.build(key);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
        return type;
    }
}
