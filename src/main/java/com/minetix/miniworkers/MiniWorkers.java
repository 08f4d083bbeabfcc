/*
 * Entry point the mod loader builds for the "miniworkers" id. The constructor receives the mod
 * event bus and passes it to each registry holder, so they all attach to the same bus during mod
 * construction.
 */
package com.minetix.miniworkers;

import com.mojang.logging.LogUtils;
import com.minetix.miniworkers.registry.ModBlockEntities;
import com.minetix.miniworkers.registry.ModBlocks;
import com.minetix.miniworkers.registry.ModCapabilities;
import com.minetix.miniworkers.registry.ModCreativeTabs;
import com.minetix.miniworkers.registry.ModDataComponents;
import com.minetix.miniworkers.registry.ModEntityTypes;
import com.minetix.miniworkers.registry.ModItems;
import com.minetix.miniworkers.registry.ModMenus;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(MiniWorkers.MODID)
public class MiniWorkers {

    public static final String MODID = "miniworkers";

    public static final Logger LOGGER = LogUtils.getLogger();

    public MiniWorkers(IEventBus modEventBus, ModContainer modContainer) {
        // Capabilities are hooked in as a bus listener through a method reference, while every
        // other holder registers itself on the bus.
        modEventBus.addListener(ModCapabilities::register);
        ModDataComponents.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModEntityTypes.register(modEventBus);
        ModMenus.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
    }
}
