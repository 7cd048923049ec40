// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> billNos = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> otherErrors = new ArrayList<>();

    public boolean isSuccess() {
        return getAllErrorInfo().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Errors that no validator reported (an exception in a plug-in, a missing bill). */
    public List<OperateErrorInfo> getOtherErrors() {
        return otherErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        all.addAll(otherErrors);
        return all;
    }

    public String getMessage() {
        return getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
