// Part of the stand-in host: what the operation event arguments share (operation key, bills).
package stub;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
