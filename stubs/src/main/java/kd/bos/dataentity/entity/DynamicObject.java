// Stand-in for the host platform's data object: map-backed, typed by its entity's metadata when
// there is one. Dotted paths, X_id for a reference's key, references filled from the store on
// first read; collections of entries and multi-select base data always exist.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import stub.Json;
import stub.Store;

public class DynamicObject {

    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("id", "seq", "pid"));

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A reference that holds only its primary key until it is filled from the store. */
    private boolean unfilled;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", pk);
        ref.unfilled = true;
        return ref;
    }

    public static DynamicObject fromRecord(DynamicObjectType type, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(type);
        record.forEach(obj::set);
        return obj;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Fills a reference from the store (it keeps only its key when there is no such record). */
    public void fill() {
        if (!unfilled) {
            return;
        }
        unfilled = false;
        Object pk = values.get("id");
        Map<String, Object> record = type.getMainEntityName().equals(type.getName())
                ? Store.find(type.getName(), pk)
                : Store.findEntryRow(type.getMainEntityName(), type.getName(), pk);
        if (record != null) {
            record.forEach((k, v) -> {
                if (!"id".equals(k)) {
                    set(k, v);
                }
            });
        }
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (!"id".equals(name)) {
            fill();
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            Object value = defaultValue(prop);
            if (value instanceof DynamicObjectCollection) {
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && !(head instanceof Collection) && "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ref.getPkValue();
        }
        if (SYSTEM_FIELDS.contains(name) || type.isSchemaless()) {
            return null;
        }
        throw new IllegalArgumentException("field " + name + " is not declared on " + type.getName());
    }

    public void set(String name, Object value) {
        fill();
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            values.put(name, coerce(prop, value));
            return;
        }
        if (type.isSchemaless()) {
            values.put(name, wholeAsLong(value));
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
            throw new IllegalArgumentException("cannot set " + name + " on " + type.getName());
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (!SYSTEM_FIELDS.contains(name)) {
            throw new IllegalArgumentException("field " + name + " is not declared on " + type.getName());
        }
        values.put(name, wholeAsLong(value));
    }

    private static Object wholeAsLong(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    private Object defaultValue(IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
        }
        if (prop instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) prop).getRowType(), this);
        }
        if (prop instanceof BasedataProp) {
            return null;
        }
        FieldProp field = (FieldProp) prop;
        return coerce(prop, field.getDefaultValue());
    }

    @SuppressWarnings("unchecked")
    private Object coerce(IDataEntityProperty prop, Object value) {
        if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
            for (Object row : value == null ? Collections.emptyList() : (Collection<Object>) value) {
                rows.add(row instanceof DynamicObject ? (DynamicObject) row
                        : fromRecord(rows.getDynamicObjectType(), (Map<String, Object>) row));
            }
            return rows;
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp mul = (MulBasedataProp) prop;
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(mul.getRowType(), this);
            for (Object item : value == null ? Collections.emptyList() : (Collection<Object>) value) {
                if (item instanceof DynamicObject && ((DynamicObject) item).values.containsKey("fbasedataid")) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataid", item);
                }
            }
            return rows;
        }
        if (prop instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            if ("".equals(value.toString()) || "0".equals(value.toString())) {
                return null;
            }
            return reference(((BasedataProp) prop).getComplexType(), wholeAsLong(value));
        }
        String fieldType = ((FieldProp) prop).getType();
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (fieldType == null ? "text" : fieldType) {
            case "integer":
                return value == null || "".equals(value.toString()) ? 0 : toNumber(value).intValue();
            case "long":
                return value == null || "".equals(value.toString()) ? 0L : toNumber(value).longValue();
            case "decimal":
                return value == null || "".equals(value.toString()) ? BigDecimal.ZERO : toNumber(value);
            case "boolean":
                return Store.toBoolean(value);
            case "date":
                if (value == null || value instanceof Date) {
                    return value;
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                return value.toString().isEmpty() ? null : Json.parseDate(value.toString());
            default:
                return value == null ? null : value.toString();
        }
    }

    private static BigDecimal toNumber(Object value) {
        BigDecimal number = Store.toNumber(value);
        if (number == null) {
            throw new IllegalArgumentException("not a number: " + value);
        }
        return number;
    }

    /** Gives new rows and a new object an id (and entry rows a seq) where missing or 0. */
    public void assignIds() {
        Object pk = values.get("id");
        if (pk == null || "0".equals(pk.toString()) || "".equals(pk.toString())) {
            values.put("id", Store.nextId());
        }
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    row.assignIds();
                    if (row.getLong("seq") == 0) {
                        row.values.put("seq", i + 1);
                    }
                }
            }
        }
    }

    /** The raw record: references as primary keys, entries as lists, dates as text. */
    public Map<String, Object> toRecord() {
        Map<String, Object> record = new LinkedHashMap<>();
        values.forEach((k, v) -> record.put(k, raw(v)));
        return record;
    }

    private static Object raw(Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return ((List<DynamicObject>) value).stream().map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
        }
        if (value instanceof DynamicObjectCollection) {
            return ((List<DynamicObject>) value).stream().map(DynamicObject::toRecord).collect(Collectors.toList());
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return Json.formatDate((Date) value);
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return Json.formatDate((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        BigDecimal number = value == null ? null : Store.toNumber(value);
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : Store.toNumber(value);
    }

    public boolean getBoolean(String name) {
        return Store.toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return Json.parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name, true), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + toRecord();
    }
}
