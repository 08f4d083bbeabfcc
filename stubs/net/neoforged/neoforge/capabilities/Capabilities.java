// Stand-in for NeoForge's Capabilities: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import org.jspecify.annotations.Nullable;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class Item {
        /** The item handler of a block position, asked for from a side (or null for no side). */
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), handlerClass());

        private Item() {
        }

        @SuppressWarnings("unchecked")
        private static Class<ResourceHandler<ItemResource>> handlerClass() {
            return (Class<ResourceHandler<ItemResource>>) (Class<?>) ResourceHandler.class;
        }
    }
}
