// Stand-in for the host platform's conversion result: the unsaved target bills of a push.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {

    private final List<DynamicObject> targets = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
                                                     DynamicObjectType targetType) {
        refLoader.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
