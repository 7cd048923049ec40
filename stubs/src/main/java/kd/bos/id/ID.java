// Stand-in for the host platform's id generator: the store's counter.
package kd.bos.id;

import stub.Store;

public class ID {

    public static long genLongId() {
        return Store.nextId();
    }
}
