// Stand-in for NeoForge's ResourceStack: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.resource;

/** A resource with an amount. */
public record ResourceStack<T extends Resource>(T resource, int amount) {
    public boolean isEmpty() {
        return resource.isEmpty() || amount <= 0;
    }
}
