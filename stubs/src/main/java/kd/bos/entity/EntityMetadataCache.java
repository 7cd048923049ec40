// Stand-in for the host platform's metadata cache: reads metadata/<entity>.json from the class
// path (the format is in DESIGN.md); an entity without a file is a schemaless record type.
package kd.bos.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import stub.Json;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    /** A name "entity.entry" gives the entry's row type. */
    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        return CACHE.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    public static DynamicObjectType getRefType(String ref) {
        int dot = ref.indexOf('.');
        if (dot < 0) {
            return getDataEntityType(ref);
        }
        return getDataEntityType(ref.substring(0, dot)).getAllEntities().get(ref.substring(dot + 1));
    }

    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        return getDataEntityType(entityNumber).getOperation(operationKey);
    }

    public static boolean exists(String entityNumber) {
        return EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityNumber + ".json") != null;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String entityNumber) {
        Map<String, Object> json = Json.readResource("metadata/" + entityNumber + ".json");
        if (json == null) {
            return new MainEntityType(entityNumber, true, entityNumber, Collections.emptyMap());
        }
        Map<String, Map<String, Object>> operations = (Map<String, Map<String, Object>>) json.getOrDefault(
                "operations", new LinkedHashMap<>());
        MainEntityType type = new MainEntityType(entityNumber, false, (String) json.get("caption"), operations);
        addProperties(type, json, entityNumber);
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void addProperties(EntityType type, Map<String, Object> json, String mainEntity) {
        Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) json.getOrDefault(
                "fields", Collections.emptyMap());
        for (Map.Entry<String, Map<String, Object>> field : fields.entrySet()) {
            Map<String, Object> def = field.getValue();
            String fieldType = (String) def.get("type");
            String caption = (String) def.get("caption");
            boolean mustInput = Boolean.TRUE.equals(def.get("mustInput"));
            if ("basedata".equals(fieldType)) {
                type.addProperty(new BasedataProp(field.getKey(), fieldType, caption, mustInput, (String) def.get("ref")));
            } else if ("mulbasedata".equals(fieldType)) {
                type.addProperty(new MulBasedataProp(field.getKey(), caption, mustInput, (String) def.get("ref")));
            } else {
                type.addProperty(new FieldProp(field.getKey(), fieldType, caption, mustInput, def.get("default")));
            }
        }
        Map<String, Map<String, Object>> entries = (Map<String, Map<String, Object>>) json.getOrDefault(
                "entries", Collections.emptyMap());
        for (Map.Entry<String, Map<String, Object>> entry : entries.entrySet()) {
            Map<String, Object> def = entry.getValue();
            EntityType itemType = new EntityType(entry.getKey(), false, mainEntity, (String) def.get("table"),
                    (Map<String, String>) def.get("columns"));
            addProperties(itemType, def, mainEntity);
            type.addProperty(new EntryProp(entry.getKey(), itemType));
        }
    }
}
