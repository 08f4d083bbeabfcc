// Stand-in for Minecraft's LayerDefinitions: the table of layer definitions that EntityModelSet bakes from.
// Host hook: register(...) is what EntityRenderersEvent.RegisterLayerDefinitions forwards to.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class LayerDefinitions {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> REGISTERED = new LinkedHashMap<>();

    private LayerDefinitions() {
    }

    public static void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        if (REGISTERED.putIfAbsent(location, definition) != null) {
            throw new IllegalStateException("Duplicate layer definition " + location);
        }
    }

    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new LinkedHashMap<>();
        REGISTERED.forEach((location, supplier) -> roots.put(location, supplier.get()));
        return roots;
    }
}
