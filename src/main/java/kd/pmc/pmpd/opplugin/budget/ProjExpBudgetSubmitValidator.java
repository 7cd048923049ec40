/*
 * Blocks submission of a project expense budget when its entry rows repeat the same WBS node, cost
 * item and bearing department. Each row with all three references filled is reduced to a key built
 * from their primary keys. A key seen before marks the row as a duplicate, and those rows' names
 * are gathered into one error per entity.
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

public class ProjExpBudgetSubmitValidator extends AbstractValidator {

    private static final String ENTITY_ENTRY = "entryentity";
    private static final String FIELD_WBS_ID = "wbsid";
    private static final String FIELD_COST_ITEM_ID = "costitemid";
    private static final String FIELD_DEPT_ID = "deptid";

    /**
     * Adds the three entry fields to the loaded properties so the rows carry their references when
     * validate reads them.
     */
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
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection(ENTITY_ENTRY);
            // With fewer than two rows no duplicate is possible, so the entity is skipped.
            if (entries == null || entries.size() < 2) {
                continue;
            }

            Set<String> seenKeys = new HashSet<>(entries.size());
            Set<String> duplicateDescs = new HashSet<>(4);
            for (DynamicObject row : entries) {
                String key = buildDuplicateKey(row);
                if (key == null) {
                    continue;
                }
                // Set.add returns false for a repeat, so the first row of a group is never
                // reported and only later ones are. For rows A, B and C all sharing key 1|2|3, B
                // and C are flagged.
                if (!seenKeys.add(key)) {
                    String desc = buildDuplicateDesc(row);
                    if (StringUtils.isNotBlank(desc)) {
                        // Descriptions go into a set, so B and C, having identical names, yield a
                        // single entry.
                        duplicateDescs.add(desc);
                    }
                }
            }

            // One error per entity, with the descriptions joined by "; " in the unspecified order
            // of a HashSet.
            if (!duplicateDescs.isEmpty()) {
                this.addErrorMessage(
                        extDataEntity,
                        String.format(
                                ResManager.loadKDString(
                                        "同一WBS节点下存在重复的费用项+承担部门记录[%1$s]，不允许提交。",
                                        "ProjExpBudgetSubmitValidator_0",
                                        "mmc-pmpd-opplugin",
                                        new Object[0]
                                ),
                                String.join("; ", duplicateDescs)
                        )
                );
            }
        }
    }

    /**
     * Returns wbsId|costItemId|deptId from the primary keys, e.g. 1|2|3. It returns null when any
     * reference or its key is missing, which removes the row from the check.
     */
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
        return wbsId + "|" + costItemId + "|" + deptId;
    }

    /**
     * Builds a WBS/cost item/department name label for the message, with ? for a missing reference
     * or name, e.g. W1/?/D1.
     */
    private String buildDuplicateDesc(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject(FIELD_WBS_ID);
        DynamicObject costItemObj = row.getDynamicObject(FIELD_COST_ITEM_ID);
        DynamicObject deptObj = row.getDynamicObject(FIELD_DEPT_ID);
        String wbsName = wbsObj != null ? wbsObj.getString("name") : "?";
        String costItemName = costItemObj != null ? costItemObj.getString("name") : "?";
        String deptName = deptObj != null ? deptObj.getString("name") : "?";
        return (wbsName != null ? wbsName : "?")
                + "/"
                + (costItemName != null ? costItemName : "?")
                + "/"
                + (deptName != null ? deptName : "?");
    }
}
