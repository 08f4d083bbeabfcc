// Stand-in for NeoForge's SnapshotJournal: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Journals some state for transactions: call updateSnapshots(transaction) before changing the
 * state. The first call per transaction takes a snapshot; closing the transaction without commit
 * reverts to it. After the root transaction commits, onRootCommit gets the state from before it.
 */
public abstract class SnapshotJournal<T> {
    private final List<T> snapshots = new ArrayList<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void releaseSnapshot(T snapshot) {
    }

    protected void onRootCommit(T originalState) {
    }

    public void updateSnapshots(TransactionContext transaction) {
        Transaction tx = (Transaction) transaction;
        int depth = tx.depth();
        while (snapshots.size() <= depth) {
            snapshots.add(null);
        }
        if (snapshots.get(depth) == null) {
            T snapshot = createSnapshot();
            tx.enlist(this);
            snapshots.set(depth, snapshot);
        }
    }

    void onClose(Transaction transaction, boolean committed) {
        int depth = transaction.depth();
        T snapshot = snapshots.get(depth);
        snapshots.set(depth, null);
        if (!committed) {
            revertToSnapshot(snapshot);
            releaseSnapshot(snapshot);
        } else if (depth > 0) {
            if (snapshots.get(depth - 1) == null) {
                snapshots.set(depth - 1, snapshot);
                transaction.parent().journalsAdd(this);
            } else {
                releaseSnapshot(snapshot);
            }
        } else {
            transaction.addRootCommit(new RootCommit(snapshot));
        }
    }

    /** The root-commit call of one journal, run after the root transaction has closed. */
    final class RootCommit {
        private final T originalState;

        RootCommit(T originalState) {
            this.originalState = originalState;
        }

        void run() {
            try {
                onRootCommit(originalState);
            } finally {
                releaseSnapshot(originalState);
            }
        }
    }
}
