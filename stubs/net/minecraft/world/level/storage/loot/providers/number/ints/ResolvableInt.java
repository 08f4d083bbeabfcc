// Stand-in for Minecraft's ResolvableInt: only what Mini Workers calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Registry;

/** An int that is either a constant or a reference to a named provider. */
public sealed interface ResolvableInt permits ResolvableInt.Constant, ResolvableInt.Reference {
    ResourceKey<Registry<ResolvableInt>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("int_provider"));

    static ResolvableInt constant(int value) {
        return new Constant(value);
    }

    static ResolvableInt reference(Identifier id) {
        return new Reference(ResourceKey.create(REGISTRY, id));
    }

    record Constant(int value) implements ResolvableInt {
    }

    record Reference(ResourceKey<ResolvableInt> key) implements ResolvableInt {
    }
}
