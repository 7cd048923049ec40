// Part of the stand-in host: the in-memory database. Each entity is a list of raw records
// (references as primary keys, entries as nested lists); a JSON data file loads and saves it.
package stub;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    private static Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
    /**
     * Ids count up by one from the largest id found anywhere in the loaded file, records and entry
     * rows alike, or from 100000 when none is larger.
     */
    private static long lastId = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        data = new LinkedHashMap<>();
        lastId = 100000L;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void load(File file) throws IOException {
        clear();
        data = Json.MAPPER.readValue(file, LinkedHashMap.class);
        for (List<Map<String, Object>> records : data.values()) {
            bumpIds(records);
        }
    }

    public static synchronized void save(File file) throws IOException {
        Json.MAPPER.writeValue(file, data);
    }

    @SuppressWarnings("unchecked")
    private static void bumpIds(Object value) {
        if (value instanceof Map) {
            Object id = ((Map<String, Object>) value).get("id");
            if (id instanceof Long && (Long) id > lastId) {
                lastId = (Long) id;
            }
            ((Map<String, Object>) value).values().forEach(Store::bumpIds);
        } else if (value instanceof Collection) {
            ((Collection<Object>) value).forEach(Store::bumpIds);
        }
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    public static synchronized List<String> entityNames() {
        return new ArrayList<>(data.keySet());
    }

    public static synchronized List<Map<String, Object>> table(String entity) {
        return data.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized Map<String, Object> find(String entity, Object pk) {
        for (Map<String, Object> record : table(entity)) {
            if (sameKey(record.get("id"), pk)) {
                return record;
            }
        }
        return null;
    }

    /** The row with that id in the named entry, at any depth, of any record of the entity. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> findEntryRow(String entity, String entry, Object pk) {
        List<Object> pending = new ArrayList<>(table(entity));
        while (!pending.isEmpty()) {
            Map<String, Object> row = (Map<String, Object>) pending.remove(pending.size() - 1);
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (field.getValue() instanceof List) {
                    for (Object child : (List<Object>) field.getValue()) {
                        if (!(child instanceof Map)) {
                            continue;
                        }
                        if (field.getKey().equals(entry) && sameKey(((Map<String, Object>) child).get("id"), pk)) {
                            return (Map<String, Object>) child;
                        }
                        pending.add(child);
                    }
                }
            }
        }
        return null;
    }

    public static synchronized void put(String entity, Map<String, Object> record) {
        List<Map<String, Object>> records = table(entity);
        for (int i = 0; i < records.size(); i++) {
            if (sameKey(records.get(i).get("id"), record.get("id"))) {
                records.set(i, record);
                return;
            }
        }
        records.add(record);
    }

    public static synchronized boolean remove(String entity, Object pk) {
        return table(entity).removeIf(record -> sameKey(record.get("id"), pk));
    }

    @SuppressWarnings("unchecked")
    public static synchronized Object snapshot() {
        return copy(data);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, List<Map<String, Object>>>) copy(snapshot);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            ((Collection<Object>) value).forEach(v -> copy.add(copy(v)));
            return copy;
        }
        return value;
    }

    /** A reference's primary key, or the value itself. */
    public static Object key(Object value) {
        return value instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
    }

    /** Primary keys and compared values match as text: 5 and "5" are the same. */
    public static boolean sameKey(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    public static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
