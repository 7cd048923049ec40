// Stand-in for the outside module kd.bd.mpdm (base-data references): scans the metadata of the
// entities in the store for reference fields (header and entries) that point at the entity, and
// answers, per referenced key, the captions of the entities whose records reference it.
package kd.bd.mpdm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import stub.Query;
import stub.Store;

public class BaseDataRefBillNoHelper {

    public static Map<Object, Set<String>> findReferencingEntityNames(String entityNumber, Set<Object> ids) {
        Map<Object, Set<String>> names = new LinkedHashMap<>();
        for (String entity : Store.entityNames()) {
            if (!EntityMetadataCache.exists(entity)) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            for (DynamicObject record : Query.loadRecords(entity)) {
                List<Object> referenced = new ArrayList<>();
                collect(record, type, entityNumber, referenced);
                for (Object id : ids) {
                    if (referenced.stream().anyMatch(pk -> Store.sameKey(pk, id))) {
                        names.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(type.getCaption());
                    }
                }
            }
        }
        return names;
    }

    private static void collect(DynamicObject row, EntityType type, String target, List<Object> referenced) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject child : row.getDynamicObjectCollection(prop.getName())) {
                    collect(child, ((EntryProp) prop).getItemType(), target, referenced);
                }
            } else if (prop instanceof BasedataProp && target.equals(((BasedataProp) prop).getBaseEntityId())) {
                DynamicObject ref = row.getDynamicObject(prop.getName());
                if (ref != null) {
                    referenced.add(ref.getPkValue());
                }
            } else if (prop instanceof MulBasedataProp && target.equals(((MulBasedataProp) prop).getBaseEntityId())) {
                Collection<DynamicObject> rows = (DynamicObjectCollection) row.get(prop.getName());
                rows.forEach(r -> referenced.add(r.get("fbasedataid_id")));
            }
        }
    }
}
