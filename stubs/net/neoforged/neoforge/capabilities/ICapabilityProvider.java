// Stand-in for NeoForge's ICapabilityProvider: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.capabilities;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C extends @Nullable Object, T> {
    @Nullable T getCapability(O object, C context);
}
