// Stand-in for the host platform's business data service: loads whole objects from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import stub.Query;
import stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type.getName());
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here and whole objects come back, whereas the platform's load
     * fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Map<String, Object> record = Store.find(entityName, pk);
        return record == null ? null : DynamicObject.fromRecord(EntityMetadataCache.getDataEntityType(entityName), record);
    }

    /**
     * selectProperties is ignored and the whole object is loaded, whereas the platform loads only
     * the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * The store is read on every call, with no cache in between, and selectProperties is ignored;
     * the platform answers this call from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject obj : Query.select(entityName, filters)) {
            objects.put(obj.getPkValue(), obj);
        }
        return objects;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Fills every reference held by the objects, their entry rows and multi-select rows. */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object obj : objects) {
            fillReferences((DynamicObject) obj);
        }
    }

    private static void fillReferences(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObject) {
                ((DynamicObject) value).fill();
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(BusinessDataServiceHelper::fillReferences);
            }
        }
    }
}
