/*
 * Registers one item data component, personal_compactor_target, whose value is an ItemResource.
 * persistent gives it a codec so it is saved with the item stack, and networkSynchronized gives it
 * a stream codec so clients receive the value too. register must be called on the mod event bus
 * before the component can be used.
 */
package com.minetix.miniworkers.registry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class ModDataComponents {
    private static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "miniworkers");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemResource>> PERSONAL_COMPACTOR_TARGET =
            DATA_COMPONENTS.registerComponentType("personal_compactor_target", builder -> builder
                    .persistent(ItemResource.OPTIONAL_CODEC)
                    .networkSynchronized(ItemResource.STREAM_CODEC));

    private ModDataComponents() {
    }

    public static void register(IEventBus eventBus) {
        DATA_COMPONENTS.register(eventBus);
    }
}
