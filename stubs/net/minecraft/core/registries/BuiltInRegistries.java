// Stand-in for Minecraft's BuiltInRegistries: only the registries Mini Workers and the stand-in host use.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import org.jspecify.annotations.Nullable;

/**
 * The registries, each filled with its vanilla entries by the named class on first look-up
 * (Blocks, Items, ...), and with the mod's entries when the host posts registration.
 */
public final class BuiltInRegistries {
    private static final List<Registry<?>> ALL = new ArrayList<>();

    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, "net.minecraft.sounds.SoundEvents");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "net.minecraft.world.level.material.Fluids");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "net.minecraft.world.level.block.Blocks");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "net.minecraft.world.item.Items");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "net.minecraft.world.entity.EntityTypes");
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, "net.minecraft.world.inventory.MenuType");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, "net.minecraft.core.component.DataComponents");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, "net.minecraft.world.item.CreativeModeTabs");

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String bootstrapClass) {
        Registry<T> registry = new Registry<>(key, bootstrapClass);
        ALL.add(registry);
        return registry;
    }

    /** Every registry, in creation order. */
    public static List<Registry<?>> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** The registry with the given key; fails for an unknown key. */
    public static Registry<?> registry(ResourceKey<? extends Registry<?>> key) {
        Registry<?> registry = byKey(key);
        if (registry == null) {
            throw new IllegalArgumentException("Unknown registry " + key.identifier());
        }
        return registry;
    }

    /** The registry with the given key, or null. */
    public static @Nullable Registry<?> byKey(ResourceKey<?> key) {
        for (Registry<?> registry : ALL) {
            if (registry.key() == key) {
                return registry;
            }
        }
        return null;
    }
}
