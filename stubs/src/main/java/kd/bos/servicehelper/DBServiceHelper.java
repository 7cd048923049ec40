// Stand-in for the host platform's database service: global ids from the store's counter.
package kd.bos.servicehelper;

import stub.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
