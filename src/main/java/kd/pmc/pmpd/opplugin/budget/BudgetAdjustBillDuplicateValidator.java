/*
 * Checks each adjustment bill for entry rows that repeat the same key combination within one
 * budget type, and adds at most one error per bill and type. validate walks every bill and uses
 * groupByBudgetType to split its rows by the number of each row's innerbillentityid. Each group
 * then goes to the material or the expense check according to that number. Each check builds a
 * composite key from primary keys, treats any key already seen as a repeat, and names the repeat
 * by display names rather than IDs. preparePropertys lists every entry field these steps read.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 项目预算调整单 - 分录唯一性校验器
 * 场景：同一单据下，同一预算类型分录中存在 WBS+物料 重复行（材料预算），
 *       或 WBS+部门+费用项 重复行（项目费用预算、制造费用预算）
 * 校验主函数：validate()
 */
public class BudgetAdjustBillDuplicateValidator extends AbstractValidator {

    /**
     * Copies the parent's field set and adds the entry fields that grouping, key building and
     * descriptions read.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("entryentity.innerbillentityid");
        fields.add("entryentity.adjusttype");
        fields.add("entryentity.wbsid");
        fields.add("entryentity.materialid");
        fields.add("entryentity.costitemid");
        fields.add("entryentity.deptid");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            // With zero or one entry row a bill cannot hold a repeat, so it is skipped before any
            // grouping; a null collection is treated the same way.
            if (entries == null || entries.size() < 2) {
                continue;
            }

            // 按预算类型分组
            Map<String, List<DynamicObject>> typeGroups = groupByBudgetType(entries);
            for (Map.Entry<String, List<DynamicObject>> group : typeGroups.entrySet()) {
                String budgetType = group.getKey();
                List<DynamicObject> rows = group.getValue();

                // Type numbers are compared literally, so a group whose number matches none of the
                // three is never checked.
                if ("pmpd_materialbudget".equals(budgetType)) {
                    validateMaterialDuplicate(extDataEntity, rows);
                } else if ("pmpd_projexpbudget".equals(budgetType)
                        || "pmpd_mfgcostbudget".equals(budgetType)) {
                    validateExpenseDuplicate(extDataEntity, rows, budgetType);
                }
            }
        }
    }

    /**
     * 按预算类型分组（跳过 DELETE 行及无预算类型的行）
     */
    private Map<String, List<DynamicObject>> groupByBudgetType(DynamicObjectCollection entries) {
        // Rows with adjusttype DELETE never enter any group, so they can neither repeat another
        // row nor be repeated by one; rows without a type object or with a blank number are
        // dropped as well.
        Map<String, List<DynamicObject>> groups = new HashMap<>(4);
        for (DynamicObject row : entries) {
            String adjustType = row.getString("adjusttype");
            if ("DELETE".equals(adjustType)) {
                continue;
            }
            DynamicObject innerBillTypeObj = row.getDynamicObject("innerbillentityid");
            String typeNumber = innerBillTypeObj != null ? innerBillTypeObj.getString("number") : null;
            if (StringUtils.isBlank(typeNumber)) {
                continue;
            }
            // Each group keeps entry order, so the first row carrying a key counts as the original
            // and only later rows count as repeats.
            groups.computeIfAbsent(typeNumber, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /**
     * 材料预算：WBS+物料组合找重复行，去重后报错
     */
    private void validateMaterialDuplicate(ExtendedDataEntity extDataEntity, List<DynamicObject> rows) {
        // The bill-level guard is not enough here: a bill with three rows of which only one is
        // material still gives a material group of size one.
        if (rows.size() < 2) {
            return;
        }
        Set<String> seenKeys = new HashSet<>(rows.size());
        Set<String> duplicateDescs = new HashSet<>(4);

        for (DynamicObject row : rows) {
            String key = buildMaterialKey(row);
            // A row missing the WBS or material object, or its primary key, is skipped, so two
            // rows that both lack a material are never reported.
            if (key == null) {
                continue;
            }
            // HashSet.add returns false on the second and later sightings. For example, three rows
            // keyed 100|M|200 make rows two and three repeats; their descriptions are equal, so
            // the set keeps one entry.
            if (!seenKeys.add(key)) {
                // 该 key 已出现过，是重复行；收集描述（同一描述只记录一次）
                String desc = buildMaterialDesc(row);
                if (StringUtils.isNotBlank(desc)) {
                    duplicateDescs.add(desc);
                }
            }
        }

        // Two different repeated keys whose names happen to match collapse into one description,
        // and the joined list follows HashSet order, which is unspecified.
        if (!duplicateDescs.isEmpty()) {
            addErrorMessage(extDataEntity, String.format(
                    ResManager.loadKDString("材料预算存在WBS+物料重复行[%1$s]。",
                            "BudgetAdjustBillDuplicateValidator_0", "mmc-pmpd-opplugin"),
                    String.join("; ", duplicateDescs)));
        }
    }

    /**
     * 项目费用预算 / 制造费用预算：WBS+部门+费用项组合找重复行，去重后报错
     */
    private void validateExpenseDuplicate(ExtendedDataEntity extDataEntity,
                                          List<DynamicObject> rows, String budgetType) {
        // Group size is rechecked because a bill's rows may be split across several types.
        if (rows.size() < 2) {
            return;
        }
        Set<String> seenKeys = new HashSet<>(rows.size());
        Set<String> duplicateDescs = new HashSet<>(4);

        for (DynamicObject row : rows) {
            String key = buildExpenseKey(row);
            if (key == null) {
                continue;
            }
            if (!seenKeys.add(key)) {
                String desc = buildExpenseDesc(row);
                if (StringUtils.isNotBlank(desc)) {
                    duplicateDescs.add(desc);
                }
            }
        }

        // typeName fills the first placeholder, so the one message format serves both expense
        // types.
        if (!duplicateDescs.isEmpty()) {
            String typeName = resolveBudgetTypeName(budgetType);
            addErrorMessage(extDataEntity, String.format(
                    ResManager.loadKDString("%1$s存在WBS+部门+费用项重复行[%2$s]。",
                            "BudgetAdjustBillDuplicateValidator_1", "mmc-pmpd-opplugin"),
                    typeName, String.join("; ", duplicateDescs)));
        }
    }

    // ── 组合键构建 ────────────────────────────────────────────

    private String buildMaterialKey(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject materialObj = row.getDynamicObject("materialid");
        if (wbsObj == null || materialObj == null) {
            return null;
        }
        Object wbsId = wbsObj.getPkValue();
        Object materialId = materialObj.getPkValue();
        if (wbsId == null || materialId == null) {
            return null;
        }
        // With WBS key 100 and material key 200 the result is "100|M|200".
        return wbsId + "|M|" + materialId;
    }

    /**
     * A missing object or a null name becomes "?", so a WBS named A with no material reads "A/?".
     */
    private String buildMaterialDesc(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject materialObj = row.getDynamicObject("materialid");
        String wbsName = wbsObj != null ? wbsObj.getString("name") : "?";
        String materialName = materialObj != null ? materialObj.getString("name") : "?";
        return (wbsName != null ? wbsName : "?")
                + "/" + (materialName != null ? materialName : "?");
    }

    private String buildExpenseKey(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject deptObj = row.getDynamicObject("deptid");
        DynamicObject costItemObj = row.getDynamicObject("costitemid");
        if (wbsObj == null || deptObj == null || costItemObj == null) {
            return null;
        }
        Object wbsId = wbsObj.getPkValue();
        Object deptId = deptObj.getPkValue();
        Object costItemId = costItemObj.getPkValue();
        if (wbsId == null || deptId == null || costItemId == null) {
            return null;
        }
        // With WBS key 100, department key 7 and cost item key 9 the result is "100|E|7|9".
        return wbsId + "|E|" + deptId + "|" + costItemId;
    }

    /**
     * This builds the same name-based text as the material version, with three parts; any missing
     * piece reads "?".
     */
    private String buildExpenseDesc(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject deptObj = row.getDynamicObject("deptid");
        DynamicObject costItemObj = row.getDynamicObject("costitemid");
        String wbsName = wbsObj != null ? wbsObj.getString("name") : "?";
        String deptName = deptObj != null ? deptObj.getString("name") : "?";
        String costItemName = costItemObj != null ? costItemObj.getString("name") : "?";
        return (wbsName != null ? wbsName : "?")
                + "/" + (deptName != null ? deptName : "?")
                + "/" + (costItemName != null ? costItemName : "?");
    }

    /**
     * Only the two expense numbers get localized names, and validate only passes those two; any
     * other number would come back unchanged.
     */
    private String resolveBudgetTypeName(String budgetType) {
        if ("pmpd_projexpbudget".equals(budgetType)) {
            return ResManager.loadKDString("项目费用预算",
                    "BudgetAdjustBillDuplicateValidator_2", "mmc-pmpd-opplugin");
        } else if ("pmpd_mfgcostbudget".equals(budgetType)) {
            return ResManager.loadKDString("制造费用预算",
                    "BudgetAdjustBillDuplicateValidator_3", "mmc-pmpd-opplugin");
        }
        return budgetType;
    }
}
