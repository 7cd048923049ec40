// Stand-in for the host platform's plain field property, read from metadata/<entity>.json.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String caption;
    private final boolean mustInput;
    private final Object defaultValue;

    public FieldProp(String name, String type, String caption, boolean mustInput, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.caption = caption;
        this.mustInput = mustInput;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, integer, long, decimal, boolean, date, basedata or mulbasedata. */
    public String getType() {
        return type;
    }

    @Override
    public LocaleString getDisplayName() {
        return caption == null ? null : new LocaleString(caption);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
