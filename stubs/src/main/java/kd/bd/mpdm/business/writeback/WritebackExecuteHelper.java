// Stand-in for the outside module kd.bd.mpdm (write-back rules). Compile-only shell until its issue is done.
package kd.bd.mpdm.business.writeback;

import java.util.function.BiFunction;

import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bos.dataentity.entity.DynamicObject;

public class WritebackExecuteHelper {

    public static void autoWriteBack(DynamicObject bill, String code, String operationKey) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject[] writeBackTarget(DynamicObject bill, String code, String operationKey,
                                                  BiFunction<DynamicObject, DynamicObject, FullSyncAction> callback) {
        throw new UnsupportedOperationException();
    }
}
