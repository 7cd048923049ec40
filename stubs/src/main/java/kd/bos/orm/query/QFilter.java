// Stand-in for the host platform's query filter: property, compare operator, value, and nested
// "and" filters; values compare as text (a key 5 matches "5").
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import stub.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(f -> properties.addAll(f.getProperties()));
        return properties;
    }

    public boolean test(Function<String, Object> resolver) {
        Object actual = resolver.apply(property);
        if (!compare(actual)) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(resolver)) {
                return false;
            }
        }
        return true;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return Store.sameKey(actual, value);
            case "!=":
            case "<>":
                return actual != null && !Store.sameKey(actual, value);
            case "in":
                return values().stream().anyMatch(v -> Store.sameKey(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> Store.sameKey(actual, v));
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            default:
                // Operators outside this list, such as like or is null, throw in this stub, while
                // the platform's filter accepts them.
                throw new IllegalArgumentException("unsupported compare operator " + cp);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<Object>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Orders two values: numbers by value, dates by time, anything else as text; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = Store.toNumber(a);
        BigDecimal y = Store.toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
