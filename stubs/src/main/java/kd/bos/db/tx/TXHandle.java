// Stand-in for the host platform's transaction handle: a snapshot of the store that
// markRollback restores.
package kd.bos.db.tx;

import stub.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = Store.snapshot();

    public void markRollback() {
        Store.restore(snapshot);
    }

    @Override
    public void close() {
    }
}
