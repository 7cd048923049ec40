// Stand-in for the host platform's code-rule service: no code rules are configured here.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return false;
    }
}
