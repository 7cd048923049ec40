// Stand-in for the host platform's entry (child table) property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class EntryProp implements IDataEntityProperty {

    private final String name;
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return null;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
