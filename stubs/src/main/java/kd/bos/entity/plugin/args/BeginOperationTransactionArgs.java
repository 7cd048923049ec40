// Stand-in for the host platform's operation event argument.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import stub.OperationArgs;

public class BeginOperationTransactionArgs extends OperationArgs {

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
