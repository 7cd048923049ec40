// Stand-in for the host platform's validation result: the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final String validator;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public ValidateResult(String validator) {
        this.validator = validator;
    }

    public String getValidator() {
        return validator;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
