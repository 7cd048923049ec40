// Stand-in for the host platform's multi-select base-data property: rows of fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends FieldProp {

    private final String ref;
    private DynamicObjectType rowType;

    public MulBasedataProp(String name, String caption, boolean mustInput, String ref) {
        super(name, "mulbasedata", caption, mustInput, null);
        this.ref = ref;
    }

    public String getBaseEntityId() {
        return ref;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getRefType(ref);
    }

    /** The type of one selected row: fbasedataid, a reference to the target entity. */
    public synchronized DynamicObjectType getRowType() {
        if (rowType == null) {
            rowType = new DynamicObjectType(getName(), false);
            rowType.addProperty(new BasedataProp("fbasedataid", "basedata", null, false, ref));
        }
        return rowType;
    }
}
