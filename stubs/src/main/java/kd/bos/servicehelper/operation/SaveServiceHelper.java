// Stand-in for the host platform's save service: writes objects to the store as they are,
// assigning ids (and entry ids and seq) where missing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i];
            obj.assignIds();
            Store.put(obj.getDataEntityType().getName(), obj.toRecord());
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }
}
