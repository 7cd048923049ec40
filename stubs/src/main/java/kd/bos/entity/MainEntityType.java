// Stand-in for the host platform's main entity type (the form design of a bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final String caption;
    private final Map<String, Map<String, Object>> operations;

    public MainEntityType(String name, boolean schemaless, String caption, Map<String, Map<String, Object>> operations) {
        super(name, schemaless, name, null, null);
        this.caption = caption;
        this.operations = operations;
    }

    public String getCaption() {
        return caption;
    }

    public Map<String, Object> getOperation(String operationKey) {
        return operations.get(operationKey);
    }

    /** Every entry of the entity, nested ones included, by entry name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntries(this, entities);
        return entities;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType itemType = ((EntryProp) prop).getItemType();
                entities.put(prop.getName(), itemType);
                collectEntries(itemType, entities);
            }
        }
    }

    /** The plain and reference fields of the header and of every entry, by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (!(prop instanceof EntryProp)) {
                fields.put(prop.getName(), prop);
            }
        }
        for (EntityType entry : getAllEntities().values()) {
            for (IDataEntityProperty prop : entry.getProperties()) {
                if (!(prop instanceof EntryProp)) {
                    fields.putIfAbsent(prop.getName(), prop);
                }
            }
        }
        return fields;
    }
}
