// Part of the stand-in host: runs queries over the store. A query's rows are flattened over the
// entry (or multi-select) fields it names, as a join would; a record whose entry is empty still
// gives one row, with those fields empty.
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** A record and, per collection field on the flattened path, the row chosen from it. */
    private static final class Context {
        final DynamicObject record;
        final Map<String, DynamicObject> rows;

        Context(DynamicObject record, Map<String, DynamicObject> rows) {
            this.record = record;
            this.rows = rows;
        }
    }

    /**
     * Every call reads all of the entity's records from the store and filters them in memory, with
     * no index, where the platform's queries filter in the database.
     */
    public static List<DynamicObject> loadRecords(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> record : new ArrayList<>(Store.table(entity))) {
            objects.add(DynamicObject.fromRecord(type, record));
        }
        return objects;
    }

    /** The records of which at least one flattened row passes every filter. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<String> paths = filterProperties(filters);
        List<String> chain = chain(entity, paths);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : loadRecords(entity)) {
            if (contexts(record, chain).stream().anyMatch(ctx -> matches(ctx, filters))) {
                result.add(record);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim)
                .filter(f -> !f.isEmpty()).collect(Collectors.toList());
        List<String> paths = filterProperties(filters);
        paths.addAll(fields);
        List<String> chain = chain(entity, paths);
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : loadRecords(entity)) {
            for (Context ctx : contexts(record, chain)) {
                if (matches(ctx, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String field : fields) {
                        row.set(field, resolve(ctx, field));
                    }
                    rows.add(row);
                }
            }
        }
        // Rows are sorted in memory after the whole result is built, one stable sort per key from
        // the last key to the first so that the first key decides, while the platform sends the
        // ordering to the database with the query.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> keys = Arrays.asList(orderBy.split(","));
            Collections.reverse(keys);
            for (String key : keys) {
                String[] parts = key.trim().split("\\s+");
                int sign = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -1 : 1;
                rows.sort((a, b) -> sign * QFilter.order(a.get(parts[0]), b.get(parts[0])));
            }
        }
        return rows;
    }

    private static List<String> filterProperties(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        return paths;
    }

    private static boolean matches(Context ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The longest run of collection fields that any of the paths goes through. */
    private static List<String> chain(String entity, List<String> paths) {
        List<String> longest = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (String segment : path.split("\\.")) {
                IDataEntityProperty prop = type.getProperty(segment);
                if (prop instanceof EntryProp) {
                    chain.add(segment);
                    type = ((EntryProp) prop).getItemType();
                } else {
                    if (prop instanceof MulBasedataProp) {
                        chain.add(segment);
                    }
                    break;
                }
            }
            if (chain.size() > longest.size()) {
                longest = chain;
            }
        }
        return longest;
    }

    private static List<Context> contexts(DynamicObject record, List<String> chain) {
        List<Context> contexts = new ArrayList<>();
        expand(record, record, chain, 0, new HashMap<>(), contexts);
        return contexts;
    }

    private static void expand(DynamicObject record, DynamicObject container, List<String> chain, int level,
                               Map<String, DynamicObject> chosen, List<Context> out) {
        if (level == chain.size()) {
            out.add(new Context(record, new HashMap<>(chosen)));
            return;
        }
        DynamicObjectCollection rows = container == null ? null : container.getDynamicObjectCollection(chain.get(level));
        if (rows == null || rows.isEmpty()) {
            out.add(new Context(record, new HashMap<>(chosen)));
            return;
        }
        for (DynamicObject row : rows) {
            chosen.put(chain.get(level), row);
            expand(record, row, chain, level + 1, chosen, out);
        }
        chosen.remove(chain.get(level));
    }

    private static Object resolve(Context ctx, String path) {
        Object current = ctx.record;
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (current instanceof DynamicObject) {
                Object value = ((DynamicObject) current).get(segment);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObject row = ctx.rows.get(segment);
                    if (row != null && value instanceof MulBasedataDynamicObjectCollection && i == segments.length - 1) {
                        return row.get("fbasedataid_id");
                    }
                    current = row;
                } else {
                    current = value;
                }
            } else if (current == null || !"id".equals(segment)) {
                return null;
            }
        }
        return Store.key(current);
    }
}
