/*
 * Registers the client-side renderers, model layers and menu screens for the mod's entities, block
 * entities and menus. Because of the client-only @Mod and @EventBusSubscriber annotations, these
 * static methods load only on the client, and each one receives the matching NeoForge registration
 * event. Each registration links a registered type from the mod's registries to a constructor
 * reference, which the game calls later whenever it needs a renderer or screen.
 */
package com.minetix.miniworkers;

import com.minetix.miniworkers.client.model.MiniWorkerModel;
import com.minetix.miniworkers.client.renderer.DistributionJunctionRenderer;
import com.minetix.miniworkers.client.renderer.MiniWorkerRenderer;
import com.minetix.miniworkers.client.renderer.QuarryExtractorVisualRenderer;
import com.minetix.miniworkers.client.renderer.SortingJunctionRenderer;
import com.minetix.miniworkers.client.renderer.SortingPipeRenderer;
import com.minetix.miniworkers.client.screen.BufferPipeScreen;
import com.minetix.miniworkers.client.screen.CompactorStationScreen;
import com.minetix.miniworkers.client.screen.CompostStationScreen;
import com.minetix.miniworkers.client.screen.FarmStationScreen;
import com.minetix.miniworkers.client.screen.FishingStationScreen;
import com.minetix.miniworkers.client.screen.LumberStationScreen;
import com.minetix.miniworkers.client.screen.MiningStationScreen;
import com.minetix.miniworkers.client.screen.PersonalCompactorScreen;
import com.minetix.miniworkers.client.screen.RanchStationScreen;
import com.minetix.miniworkers.client.screen.SortingJunctionScreen;
import com.minetix.miniworkers.registry.ModBlockEntities;
import com.minetix.miniworkers.registry.ModEntityTypes;
import com.minetix.miniworkers.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@Mod(value = "miniworkers", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "miniworkers", value = Dist.CLIENT)
public class MiniWorkersClient {

    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The worker's renderer reads MODEL_LAYER. That layer gets its mesh from
        // registerLayerDefinitions below, so the two registrations must stay paired.
        event.registerEntityRenderer(ModEntityTypes.MINI_WORKER.get(), MiniWorkerRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.QUARRY_EXTRACTOR_VISUAL.get(), QuarryExtractorVisualRenderer::new);
        // Block entity renderers are provided only for the sorting pipe and the two junctions. The
        // buffer pipe registered in this class has a menu screen but no block entity renderer.
        event.registerBlockEntityRenderer(ModBlockEntities.SORTING_PIPE.get(), SortingPipeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SORTING_JUNCTION.get(), SortingJunctionRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DISTRIBUTION_JUNCTION.get(), DistributionJunctionRenderer::new);
    }

    @SubscribeEvent
    static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The layer key is taken from MiniWorkerRenderer, so the renderer and this definition
        // cannot drift apart. createBodyLayer is passed as a supplier rather than called here, so
        // the mesh is built when the game bakes its layers.
        event.registerLayerDefinition(MiniWorkerRenderer.MODEL_LAYER, MiniWorkerModel::createBodyLayer);
    }

    @SubscribeEvent
    static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // Each menu type is paired with the screen constructor the client uses when the server
        // opens that menu. A menu type left out of this list gets no screen on the client.
        event.register(ModMenus.SORTING_JUNCTION.get(), SortingJunctionScreen::new);
        event.register(ModMenus.BUFFER_PIPE.get(), BufferPipeScreen::new);
        event.register(ModMenus.COMPOST_STATION.get(), CompostStationScreen::new);
        event.register(ModMenus.COMPACTOR_STATION.get(), CompactorStationScreen::new);
        event.register(ModMenus.PERSONAL_COMPACTOR.get(), PersonalCompactorScreen::new);
        event.register(ModMenus.FARM_STATION.get(), FarmStationScreen::new);
        event.register(ModMenus.LUMBER_STATION.get(), LumberStationScreen::new);
        event.register(ModMenus.RANCH_STATION.get(), RanchStationScreen::new);
        event.register(ModMenus.FISHING_STATION.get(), FishingStationScreen::new);
        event.register(ModMenus.MINING_STATION.get(), MiningStationScreen::new);
    }

}
