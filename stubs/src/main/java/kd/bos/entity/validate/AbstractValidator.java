// Stand-in for the host platform's validator base: the engine hands it the bills, operation key,
// option and operation name; addErrorMessage records an error against one bill.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateResult result;
    private final Set<ExtendedDataEntity> failed = new LinkedHashSet<>();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** Called by the operation engine before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String operationName,
                           OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.result = new ValidateResult(getClass().getName());
        this.failed.clear();
    }

    /** The bills this validator reported an error for. */
    public Set<ExtendedDataEntity> getFailedDataEntities() {
        return failed;
    }

    public ValidateResult getValidateResult() {
        return result;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        failed.add(dataEntity);
        result.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message));
    }
}
