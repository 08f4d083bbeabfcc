/*
 * Registers two entity types, the mini worker and a visual entity for the quarry extractor, both
 * in the MISC category and with no loot table. register binds the entity register and also adds a
 * listener for the attribute creation event, which supplies MINI_WORKER's attribute set built from
 * MiniWorkerEntity.createAttributes. Only MINI_WORKER receives attributes; the visual type gets
 * none. Both steps must run on the mod event bus, before that event fires.
 */
package com.minetix.miniworkers.registry;

import com.minetix.miniworkers.entity.MiniWorkerEntity;
import com.minetix.miniworkers.entity.QuarryExtractorVisualEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntityTypes {
    private static final DeferredRegister.Entities ENTITY_TYPES =
            DeferredRegister.createEntities("miniworkers");

    /**
     * Hitbox is 0.45 wide and 0.95 tall with eyes at 0.82. Clients track it within 8 chunks and
     * receive position updates every 3 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MiniWorkerEntity>> MINI_WORKER =
            ENTITY_TYPES.registerEntityType("mini_worker", MiniWorkerEntity::new, MobCategory.MISC, builder -> builder
                    .sized(0.45F, 0.95F)
                    .eyeHeight(0.82F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .noLootTable());

    /**
     * Larger 0.9 by 1.2 box, tracked a bit farther at 10 chunks. No eye height is set here, so the
     * builder's default applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<QuarryExtractorVisualEntity>> QUARRY_EXTRACTOR_VISUAL =
            ENTITY_TYPES.registerEntityType(
                    "quarry_extractor_visual",
                    QuarryExtractorVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.9F, 1.2F)
                            .clientTrackingRange(10)
                            .updateInterval(3)
                            .noLootTable());

    private ModEntityTypes() {
    }

    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
        // Added to the same mod bus as the register, because the attribute creation event is
        // posted there.
        eventBus.addListener(ModEntityTypes::registerAttributes);
    }

    private static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each living entity type needs its attributes put here; a type spawned without them would
        // lack its attribute map.
        event.put(MINI_WORKER.get(), MiniWorkerEntity.createAttributes().build());
    }
}
