// Stand-in for NeoForge's ICapabilityInvalidationListener: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.capabilities;

/** Told that the capabilities at a position may have changed; returns false to be removed. */
@FunctionalInterface
public interface ICapabilityInvalidationListener {
    boolean onInvalidate();
}
