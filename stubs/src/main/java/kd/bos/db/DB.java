// Stand-in for the host platform's raw SQL access. Runs the two statement shapes the project
// uses, "insert into T(c1,...) values(?,...)" and "delete from T where C=?", against the entry
// whose metadata declares table T: its "columns" map each column to a field, "$parent" to the
// id of the row the entry row belongs to.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.Query;
import stub.Store;

public class DB {

    private static final Pattern INSERT = Pattern.compile(
            "\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\([?,\\s]*\\)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern DELETE = Pattern.compile(
            "\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * This stub runs no SQL and ignores the route, unlike the platform's DB, which sends the
     * statement to the database the route names. It accepts only two shapes: a single-table insert
     * whose values are all placeholders, and a delete with one "column = ?" condition. Any other
     * statement throws IllegalArgumentException. Each parameter row is applied to entry rows of
     * records loaded from the in-memory store, and each changed record is saved back through
     * SaveServiceHelper. The count for a parameter row is the number of entry rows it added or
     * removed.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Matcher insert = INSERT.matcher(sql);
        Matcher delete = DELETE.matcher(sql);
        boolean isInsert = insert.matches();
        if (!isInsert && !delete.matches()) {
            throw new IllegalArgumentException("unsupported statement: " + sql);
        }
        Matcher statement = isInsert ? insert : delete;
        String table = statement.group(1);
        List<String> path = new ArrayList<>();
        String entity = locate(table, path);
        EntityType entry = EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(path.get(path.size() - 1));
        Map<String, String> columnFields = new LinkedHashMap<>();
        entry.getColumns().forEach((column, field) -> columnFields.put(column.toLowerCase(Locale.ROOT), field));
        List<String> fields = new ArrayList<>();
        for (String column : statement.group(2).split(",")) {
            String field = columnFields.get(column.trim().toLowerCase(Locale.ROOT));
            if (field == null) {
                throw new IllegalArgumentException("table " + table + " has no column " + column.trim());
            }
            fields.add(field);
        }
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < paramsList.size(); i++) {
            Object[] params = paramsList.get(i);
            Object parentId = fields.contains("$parent") ? params[fields.indexOf("$parent")] : null;
            String entryName = path.get(path.size() - 1);
            for (DynamicObject record : Query.loadRecords(entity)) {
                int changed = 0;
                for (DynamicObject parent : rows(record, path.subList(0, path.size() - 1))) {
                    List<DynamicObject> entryRows = parent.getDynamicObjectCollection(entryName);
                    if (isInsert && Store.sameKey(parent.getPkValue(), parentId)) {
                        DynamicObject row = parent.getDynamicObjectCollection(entryName).addNew();
                        for (int c = 0; c < fields.size(); c++) {
                            if (!"$parent".equals(fields.get(c))) {
                                row.set(fields.get(c), params[c]);
                            }
                        }
                        changed++;
                    } else if (!isInsert) {
                        int before = entryRows.size();
                        if ("$parent".equals(fields.get(0))) {
                            if (Store.sameKey(parent.getPkValue(), params[0])) {
                                entryRows.clear();
                            }
                        } else {
                            entryRows.removeIf(row -> Store.sameKey(Store.key(row.get(fields.get(0))), params[0]));
                        }
                        changed += before - entryRows.size();
                    }
                }
                if (changed > 0) {
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    counts[i] += changed;
                }
            }
        }
        return counts;
    }

    /** The rows at the end of the entry path (the record itself for an empty path). */
    private static List<DynamicObject> rows(DynamicObject record, List<String> path) {
        List<DynamicObject> rows = Collections.singletonList(record);
        for (String entry : path) {
            List<DynamicObject> next = new ArrayList<>();
            rows.forEach(row -> next.addAll(row.getDynamicObjectCollection(entry)));
            rows = next;
        }
        return rows;
    }

    /** The entity whose entry declares the table; fills the entry path from the header. */
    private static String locate(String table, List<String> path) {
        for (String entity : Store.entityNames()) {
            if (EntityMetadataCache.exists(entity) && find(EntityMetadataCache.getDataEntityType(entity), table, path)) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no entry declares table " + table);
    }

    private static boolean find(EntityType type, String table, List<String> path) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType entry = ((EntryProp) prop).getItemType();
                path.add(prop.getName());
                if (table.equalsIgnoreCase(entry.getTable()) || find(entry, table, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }
}
