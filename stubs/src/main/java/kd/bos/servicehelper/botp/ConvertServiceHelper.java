// Stand-in for the host platform's conversion service (BOTP): applies the rule
// metadata/botp/<ruleId>.json to each selected source bill and answers one unsaved target bill
// per source. A field expression is a source path or a 'constant'; entry rules copy the source
// entry's rows that match the rule's filter.
package kd.bos.servicehelper.botp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.Json;
import stub.Store;

public class ConvertServiceHelper {

    @SuppressWarnings("unchecked")
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<String, Object> rule = Json.readResource("metadata/botp/" + args.getRuleId() + ".json");
        if (rule == null || !rule.get("source").equals(args.getSourceEntityNumber())
                || !rule.get("target").equals(args.getTargetEntityNumber())) {
            result.setMessage("no conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber()
                    + " to " + args.getTargetEntityNumber());
            return result;
        }
        // Each selected row gives its own target bill here, while the platform's conversion can
        // merge several source bills into one target by the rule's grouping settings.
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), args.getSourceEntityNumber());
            if (source == null) {
                result.setMessage("source bill " + row.getPrimaryKeyValue() + " does not exist");
                result.getTargets().clear();
                return result;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            copyFields((Map<String, String>) rule.get("fields"), source, target);
            for (Map<String, Object> entryRule : (List<Map<String, Object>>) rule.getOrDefault("entries",
                    Collections.emptyList())) {
                Map<String, Object> filter = (Map<String, Object>) entryRule.getOrDefault("filter", Collections.emptyMap());
                for (DynamicObject sourceRow : source.getDynamicObjectCollection((String) entryRule.get("source"))) {
                    if (filter.entrySet().stream().allMatch(f -> Store.sameKey(Store.key(sourceRow.get(f.getKey())), f.getValue()))) {
                        DynamicObject targetRow = target.getDynamicObjectCollection((String) entryRule.get("target")).addNew();
                        copyFields((Map<String, String>) entryRule.get("fields"), sourceRow, targetRow);
                    }
                }
            }
            result.getTargets().add(target);
        }
        return result;
    }

    private static void copyFields(Map<String, String> fields, DynamicObject source, DynamicObject target) {
        if (fields == null) {
            return;
        }
        // Only source paths and quoted constants are handled here, with the quotes stripped, and
        // no formulas as the platform's field mappings allow.
        fields.forEach((targetField, expression) -> target.set(targetField,
                expression.startsWith("'") ? expression.substring(1, expression.length() - 1) : source.get(expression)));
    }
}
