// Stand-in for NeoForge's Resource: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.resource;

/** An immutable kind of thing a handler holds (an item with its components); amounts are kept apart. */
public interface Resource {
    boolean isEmpty();
}
