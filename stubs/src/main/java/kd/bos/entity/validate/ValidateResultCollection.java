// Stand-in for the host platform's validation results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return results;
    }
}
