/*
 * Rejects manufacturing cost budget entities that repeat a cost item and bearing department under
 * one WBS node. Rows are keyed by the primary keys of WBS, cost item and department. Each row
 * whose key was already seen adds a WBS/cost item/department name triple, and the distinct triples
 * are joined into one error per entity.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MfgCostBudgetSubmitValidator extends AbstractValidator {
    /**
     * These entry and field names are shared by preparePropertys and the row readers, so the
     * fields that are loaded match the fields that are read.
     */
    private static final String ENTITY_ENTRY = "entryentity";
    private static final String FIELD_WBS_ID = "wbsid";
    private static final String FIELD_COST_ITEM_ID = "costitemid";
    private static final String FIELD_DEPT_ID = "deptid";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add(ENTITY_ENTRY + "." + FIELD_WBS_ID);
        fields.add(ENTITY_ENTRY + "." + FIELD_COST_ITEM_ID);
        fields.add(ENTITY_ENTRY + "." + FIELD_DEPT_ID);
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection(ENTITY_ENTRY);
            // Entities without an entry collection are skipped.
            if (entries == null) {
                continue;
            }
            validateDuplicateEntries(extDataEntity, entries);
        }
    }

    private void validateDuplicateEntries(ExtendedDataEntity extDataEntity,
                                          DynamicObjectCollection entries) {
        // With fewer than two rows no duplicate is possible.
        if (entries.size() < 2) {
            return;
        }

        Set<String> seenKeys = new HashSet<>(entries.size());
        Set<String> duplicateDescs = new HashSet<>(4);

        // For example, with rows (W1,C1,D1), (W1,C1,D2), (W1,C1,D1), only the third repeats a key,
        // because the second has a different department, so one W1/C1/D1 description is added.
        for (DynamicObject row : entries) {
            String key = buildDuplicateKey(row);
            // A row that lacks any of the three references, or any of their primary keys, cannot
            // match another row and is not compared.
            if (key == null) {
                continue;
            }
            if (!seenKeys.add(key)) {
                String desc = buildDuplicateDesc(row);
                if (StringUtils.isNotBlank(desc)) {
                    duplicateDescs.add(desc);
                }
            }
        }

        // Descriptions are joined with "; " inside the brackets, for example "A/B/C; D/E/F". They
        // come from a HashSet, so their order is not fixed.
        if (!duplicateDescs.isEmpty()) {
            addErrorMessage(extDataEntity, String.format(ResManager.loadKDString(
                    "同一WBS节点下存在重复的费用项+承担部门记录[%1$s]，不允许提交。"
                            , "MfgCostBudgetSubmitValidator_0", "mmc-pmpd-opplugin")
                    , String.join("; ", duplicateDescs)));
        }
    }

    private String buildDuplicateKey(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject(FIELD_WBS_ID);
        DynamicObject costItemObj = row.getDynamicObject(FIELD_COST_ITEM_ID);
        DynamicObject deptObj = row.getDynamicObject(FIELD_DEPT_ID);
        if (wbsObj == null || costItemObj == null || deptObj == null) {
            return null;
        }

        Object wbsId = wbsObj.getPkValue();
        Object costItemId = costItemObj.getPkValue();
        Object deptId = deptObj.getPkValue();
        if (wbsId == null || costItemId == null || deptId == null) {
            return null;
        }

        // All three keys are joined by bars, so only rows equal in WBS, cost item and department
        // share a key.
        return wbsId + "|"
                + costItemId + "|"
                + deptId;
    }

    private String buildDuplicateDesc(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject(FIELD_WBS_ID);
        DynamicObject costItemObj = row.getDynamicObject(FIELD_COST_ITEM_ID);
        DynamicObject deptObj = row.getDynamicObject(FIELD_DEPT_ID);
        // A missing reference or name shows as "?", so every part of the description is present.
        String wbsName = wbsObj != null ? wbsObj.getString("name") : "?";
        String costItemName = costItemObj != null ? costItemObj.getString("name") : "?";
        String deptName = deptObj != null ? deptObj.getString("name") : "?";
        return (wbsName != null ? wbsName : "?")
                + "/" + (costItemName != null ? costItemName : "?")
                + "/" + (deptName != null ? deptName : "?");
    }
}
