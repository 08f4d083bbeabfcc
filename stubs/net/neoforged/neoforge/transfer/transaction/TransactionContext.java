// Stand-in for NeoForge's TransactionContext: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction as seen by the handlers changed in it. */
public interface TransactionContext {
    /** 0 for a root transaction, 1 for one nested in it, and so on. */
    int depth();
}
