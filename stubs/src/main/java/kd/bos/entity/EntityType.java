// Stand-in for the host platform's entity type; for an entry it knows its main entity and, when
// the metadata names one, the table and column map that raw SQL writes.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final String mainEntityName;
    private final String table;
    private final Map<String, String> columns;

    public EntityType(String name, boolean schemaless, String mainEntityName, String table, Map<String, String> columns) {
        super(name, schemaless);
        this.mainEntityName = mainEntityName;
        this.table = table;
        this.columns = columns;
    }

    @Override
    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getTable() {
        return table;
    }

    public Map<String, String> getColumns() {
        return columns;
    }
}
