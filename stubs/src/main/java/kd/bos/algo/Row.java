// Stand-in for the host platform's data set row.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public Long getLong(String field) {
        return row.getLong(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }
}
