/*
 * Registers the mod's menu types as deferred holders under the "miniworkers" namespace, one per
 * menu class, with register binding them to the mod event bus. Nine of the ten use the plain
 * MenuType factory built from a window id and player inventory. The personal compactor uses the
 * NeoForge extension factory, which also receives a network buffer. As with the items, the holders
 * resolve only after register has run and the registry event has fired.
 */
package com.minetix.miniworkers.registry;

import com.minetix.miniworkers.menu.BufferPipeMenu;
import com.minetix.miniworkers.menu.CompactorStationMenu;
import com.minetix.miniworkers.menu.CompostStationMenu;
import com.minetix.miniworkers.menu.FarmStationMenu;
import com.minetix.miniworkers.menu.FishingStationMenu;
import com.minetix.miniworkers.menu.LumberStationMenu;
import com.minetix.miniworkers.menu.MiningStationMenu;
import com.minetix.miniworkers.menu.PersonalCompactorMenu;
import com.minetix.miniworkers.menu.RanchStationMenu;
import com.minetix.miniworkers.menu.SortingJunctionMenu;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    /**
     * Paths such as "compost_station" repeat item ids, but they do not clash because menu types
     * live in their own registry.
     */
    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(BuiltInRegistries.MENU, "miniworkers");

    /**
     * FeatureFlags.VANILLA_SET means the menu type is enabled whenever the vanilla feature set is,
     * so no experimental flag gates it. The constructor reference must accept a container id and
     * the player inventory, which is how the client builds the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SortingJunctionMenu>> SORTING_JUNCTION =
            MENU_TYPES.register("sorting_junction", () -> new MenuType<>(SortingJunctionMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<BufferPipeMenu>> BUFFER_PIPE =
            MENU_TYPES.register("buffer_pipe", () -> new MenuType<>(BufferPipeMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<CompostStationMenu>> COMPOST_STATION =
            MENU_TYPES.register("compost_station", () -> new MenuType<>(CompostStationMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<CompactorStationMenu>> COMPACTOR_STATION =
            MENU_TYPES.register("compactor_station", () -> new MenuType<>(CompactorStationMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * IMenuTypeExtension.create wraps a factory whose client-side constructor also receives the
     * buffer the server writes when it opens the menu. This is the only entry here built that way,
     * so it is the only one that can carry extra opening data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PersonalCompactorMenu>> PERSONAL_COMPACTOR =
            MENU_TYPES.register("personal_compactor", () -> IMenuTypeExtension.create(PersonalCompactorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FarmStationMenu>> FARM_STATION =
            MENU_TYPES.register("farm_station", () -> new MenuType<>(FarmStationMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<LumberStationMenu>> LUMBER_STATION =
            MENU_TYPES.register("lumber_station", () -> new MenuType<>(LumberStationMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<RanchStationMenu>> RANCH_STATION =
            MENU_TYPES.register("ranch_station", () -> new MenuType<>(RanchStationMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<FishingStationMenu>> FISHING_STATION =
            MENU_TYPES.register("fishing_station", () -> new MenuType<>(FishingStationMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<MiningStationMenu>> MINING_STATION =
            MENU_TYPES.register("mining_station", () -> new MenuType<>(MiningStationMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenus() {
    }

    /**
     * Call this once, with the mod event bus, during mod construction. Until then the holders
     * above stay unbound and reading any of them fails.
     */
    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }
}
