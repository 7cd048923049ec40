// Stand-in for the host platform's base-data reference property: `ref` names the target entity
// (or an entry of it, as "entity.entry").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {

    private final String ref;

    public BasedataProp(String name, String type, String caption, boolean mustInput, String ref) {
        super(name, type, caption, mustInput, null);
        this.ref = ref;
    }

    public String getBaseEntityId() {
        return ref;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getRefType(ref);
    }
}
