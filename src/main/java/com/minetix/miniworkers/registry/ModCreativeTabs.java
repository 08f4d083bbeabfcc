/*
 * Registers the mod's single creative mode tab, titled by the "itemGroup.miniworkers" translation
 * key, placed after the vanilla combat tab and using the pipe wrench's default stack as its icon.
 * The icon and display lambdas read ModItems holders lazily, so items only need to be registered
 * by the time the tab is built, not when this class loads. The displayItems callback adds the
 * mod's items in a fixed order whenever the tab contents are built. Like the other registry
 * classes, it does nothing until register is called on the mod event bus.
 */
package com.minetix.miniworkers.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "miniworkers");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MINI_WORKERS_TAB =
            CREATIVE_MODE_TABS.register("mini_workers", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.miniworkers"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModItems.PIPE_WRENCH.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The order of these accept calls is the order items appear in the tab:
                        // transport pieces and the wrench first, then stations grouped by kind,
                        // then upgrades.
                        output.accept(ModItems.SORTING_PIPE.get());
                        output.accept(ModItems.EXPRESS_SORTING_PIPE.get());
                        output.accept(ModItems.SORTING_JUNCTION.get());
                        output.accept(ModItems.PIPE_WRENCH.get());
                        output.accept(ModItems.COMPOST_STATION.get());
                        output.accept(ModItems.COMPACTOR_STATION.get());
                        output.accept(ModItems.ADVANCED_COMPACTOR_STATION.get());
                        output.accept(ModItems.ELITE_COMPACTOR_STATION.get());
                        // The handheld personal compactor sits right after the three placeable
                        // compactor tiers so related items stay together.
                        output.accept(ModItems.PERSONAL_COMPACTOR.get());
                        output.accept(ModItems.FARM_STATION.get());
                        output.accept(ModItems.LUMBER_STATION.get());
                        output.accept(ModItems.RANCH_STATION.get());
                        output.accept(ModItems.FISHING_STATION.get());
                        output.accept(ModItems.MINING_STATION.get());
                        output.accept(ModItems.MINING_MARKER.get());
                        // Upgrade items come last. The lumber line has four tiers starting at
                        // stone; the mining line has three starting at iron.
                        output.accept(ModItems.STONE_LUMBER_AXE_UPGRADE.get());
                        output.accept(ModItems.IRON_LUMBER_AXE_UPGRADE.get());
                        output.accept(ModItems.DIAMOND_LUMBER_AXE_UPGRADE.get());
                        output.accept(ModItems.NETHERITE_LUMBER_AXE_UPGRADE.get());
                        output.accept(ModItems.IRON_MINING_UPGRADE.get());
                        output.accept(ModItems.DIAMOND_MINING_UPGRADE.get());
                        output.accept(ModItems.NETHERITE_MINING_UPGRADE.get());
                    })
                    .build());

    private ModCreativeTabs() {
    }

    /**
     * Attaches the tab register to the mod bus; the tab exists only after the registry event
     * fires.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
