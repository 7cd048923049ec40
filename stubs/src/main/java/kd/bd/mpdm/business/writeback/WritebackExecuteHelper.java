// Stand-in for the outside module kd.bd.mpdm (write-back rules): applies the rule
// metadata/writeback/<code>.json to the bill whose key the source's link field holds. Source rows
// (the source entry's rows, or the source header) are matched to target entry rows by
// match = [targetField, sourceExpr]; "update" writes the fields into the matched row (an unmatched
// row whose action is WRITEBACK adds one), "replace" first removes the target rows whose
// targetField equals sourceExpr on the header. A field expression is a source row path, "bill."
// plus a source header path, or a 'constant'.
package kd.bd.mpdm.business.writeback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.Json;
import stub.Store;

public class WritebackExecuteHelper {

    public static void autoWriteBack(DynamicObject bill, String code, String operationKey) {
        SaveServiceHelper.save(apply(bill, code, null));
    }

    public static DynamicObject[] writeBackTarget(DynamicObject bill, String code, String operationKey,
                                                  BiFunction<DynamicObject, DynamicObject, FullSyncAction> callback) {
        return apply(bill, code, callback);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject[] apply(DynamicObject bill, String code,
                                         BiFunction<DynamicObject, DynamicObject, FullSyncAction> callback) {
        Map<String, Object> rule = Json.readResource("metadata/writeback/" + code + ".json");
        if (rule == null) {
            throw new KDBizException("write-back rule " + code + " does not exist");
        }
        Object targetPk = Store.key(bill.get((String) rule.get("link")));
        DynamicObject target = targetPk == null ? null
                : BusinessDataServiceHelper.loadSingle(targetPk, (String) rule.get("target"));
        if (target == null) {
            return new DynamicObject[0];
        }
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection((String) rule.get("targetEntry"));
        String sourceEntry = (String) rule.get("sourceEntry");
        List<DynamicObject> sourceRows = sourceEntry == null ? Collections.singletonList(bill)
                : bill.getDynamicObjectCollection(sourceEntry);
        List<String> match = (List<String>) rule.get("match");
        Map<String, String> fields = (Map<String, String>) rule.get("fields");
        boolean replace = "replace".equals(rule.get("mode"));
        if (replace) {
            Object key = Store.key(value(bill, bill, match.get(1)));
            targetRows.removeIf(row -> Store.sameKey(Store.key(row.get(match.get(0))), key));
        }
        for (DynamicObject sourceRow : sourceRows) {
            Object key = Store.key(value(bill, sourceRow, match.get(1)));
            DynamicObject matched = replace ? null : targetRows.stream()
                    .filter(row -> Store.sameKey(Store.key(row.get(match.get(0))), key)).findFirst().orElse(null);
            FullSyncAction action = callback == null ? FullSyncAction.WRITEBACK : callback.apply(sourceRow, matched);
            if (action == FullSyncAction.WRITEBACK) {
                DynamicObject targetRow = matched != null ? matched : targetRows.addNew();
                fields.forEach((field, expression) -> targetRow.set(field, value(bill, sourceRow, expression)));
            }
        }
        return new DynamicObject[]{target};
    }

    private static Object value(DynamicObject bill, DynamicObject row, String expression) {
        if (expression.startsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        }
        return expression.startsWith("bill.") ? bill.get(expression.substring(5)) : row.get(expression);
    }
}
