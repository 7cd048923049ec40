// Stand-in for the outside module kd.bd.mpdm (budget-system report client). Compile-only shell until its issue is done.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class EpmBudgetReportHelper {

    public static DynamicObject loadRelConfig(String entityNumber) {
        throw new UnsupportedOperationException();
    }

    public static OlapDataEntity buildOlapData(DynamicObject bill, boolean flag) {
        throw new UnsupportedOperationException();
    }

    public static void report(DynamicObject bill) {
        throw new UnsupportedOperationException();
    }
}
