// Stand-in for the host platform's dynamic object type: the declared properties of an entity or
// entry. A type without properties is schemaless (entities that have no metadata file).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final boolean schemaless;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, boolean schemaless) {
        this.name = name;
        this.schemaless = schemaless;
    }

    public String getName() {
        return name;
    }

    public boolean isSchemaless() {
        return schemaless;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    /** The main entity whose store records hold objects of this type. */
    public String getMainEntityName() {
        return name;
    }
}
