// Stand-in for NeoForge's Transaction: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.jspecify.annotations.Nullable;

/**
 * A unit of changes to journalled state. Changes are applied at once; closing without commit()
 * rolls back every journal changed in the transaction (and in committed nested ones). A nested
 * commit hands its snapshots to the parent; the root commit makes the changes final and then
 * calls the journals' onRootCommit. Only the innermost open transaction may be closed or nested
 * into, and only one root transaction may be open at a time.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Deque<Transaction>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final @Nullable Transaction parent;
    private final int depth;
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private final List<SnapshotJournal<?>.RootCommit> rootCommits;
    private boolean open = true;

    private Transaction(@Nullable Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
        this.rootCommits = parent == null ? new ArrayList<>() : parent.rootCommits;
    }

    /** Opens a root transaction (parent null) or one nested in the innermost open transaction. */
    public static Transaction open(@Nullable TransactionContext parent) {
        Deque<Transaction> stack = OPEN.get();
        if (parent == null) {
            if (!stack.isEmpty()) {
                throw new IllegalStateException("A root transaction is already open; pass it as the parent to nest.");
            }
        } else if (stack.peek() != parent) {
            throw new IllegalStateException("A transaction may only be nested into the innermost open transaction.");
        }
        Transaction transaction = new Transaction((Transaction) parent);
        stack.push(transaction);
        return transaction;
    }

    public static Transaction openRoot() {
        return open(null);
    }

    /** The innermost open transaction of this thread, or null. */
    public static @Nullable TransactionContext getCurrentOpenedTransaction() {
        return OPEN.get().peek();
    }

    @Override
    public int depth() {
        return depth;
    }

    @Nullable Transaction parent() {
        return parent;
    }

    void enlist(SnapshotJournal<?> journal) {
        checkInnermost();
        journals.add(journal);
    }

    /** Takes over a journal from a committed nested transaction. */
    void journalsAdd(SnapshotJournal<?> journal) {
        journals.add(journal);
    }

    void addRootCommit(SnapshotJournal<?>.RootCommit commit) {
        rootCommits.add(commit);
    }

    private void checkInnermost() {
        if (!open) {
            throw new IllegalStateException("Transaction is closed.");
        }
        if (OPEN.get().peek() != this) {
            throw new IllegalStateException("Transaction is not the innermost open transaction.");
        }
    }

    public void commit() {
        finish(true);
    }

    /** Closes the transaction; without an earlier commit() its changes are rolled back. */
    @Override
    public void close() {
        if (open) {
            finish(false);
        }
    }

    private void finish(boolean commit) {
        checkInnermost();
        if (commit) {
            for (SnapshotJournal<?> journal : journals) {
                journal.onClose(this, true);
            }
        } else {
            for (int i = journals.size() - 1; i >= 0; i--) {
                journals.get(i).onClose(this, false);
            }
        }
        journals.clear();
        open = false;
        OPEN.get().pop();
        if (parent == null && commit) {
            List<SnapshotJournal<?>.RootCommit> commits = List.copyOf(rootCommits);
            rootCommits.clear();
            for (SnapshotJournal<?>.RootCommit rootCommit : commits) {
                rootCommit.run();
            }
        }
    }
}
