/*
 * Checks each entry of an adjustment bill before submit and adds error messages instead of
 * throwing, so every problem in every entry is reported together. Each entry's innerbillentityid
 * number picks a tab label and, for ADD and MODIFY rows only, a set of required-field checks. A
 * missing WBS ends the checks for that row. A zero netadjust is reported for every adjust type.
 * All messages start from a row description made of the tab label and the WBS name.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 全面预算调整单 提交校验器
 *
 * 校验规则：
 * 1. 所有页签的调整记录WBS都不能为空
 * 2. 存在调整金额为0的记录，提示：XX页签中XXXX的分录"未发生费用调整"，不允许提交。
 * 3. 处理各业务页签的各字段是否为空或0的逻辑。
 *
 */
public class BudgetAdjustBillSubmitValidator extends AbstractValidator {

    /**
     * Lists every entry field that validate and the check helpers read, so they are loaded before
     * validation; a new check needs its field added here.
     */
    @Override
    public Set<String> preparePropertys() {
        // Wraps the parent's fields in a new HashSet so this method can add to them.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        // 单据体各页签公共字段
        fields.add("entryentity.innerbillentityid");
        fields.add("entryentity.wbsid");
        fields.add("entryentity.adjusttype");
        fields.add("entryentity.netadjust");
        fields.add("entryentity.budgetamt");
        // 物料预算页签
        fields.add("entryentity.materialid");
        // 制造费用预算&项目费用预算页签
        fields.add("entryentity.deptid");
        fields.add("entryentity.costitemid");
        // 物料预算页签
        fields.add("entryentity.qty");
        fields.add("entryentity.price");
        // 制造费用预算
        fields.add("entryentity.rate");
        fields.add("entryentity.stdhours");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity ext : getDataEntities()) {
            DynamicObjectCollection entries = ext.getDataEntity().getDynamicObjectCollection("entryentity");
            // Bills with a null or empty entry collection pass without any message.
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entries) {
                // 从分录第一列(innerbillentityid)判断页签来源
                DynamicObject innerBillTypeObj = entry.getDynamicObject("innerbillentityid");
                // Without innerbillentityid the type number is null, which leads to the default
                // tab label and no tab-specific checks.
                String typeNumber = (innerBillTypeObj != null) ? innerBillTypeObj.getString("number") : null;
                String tabName = resolveTabName(typeNumber);

                // 校验1：WBS 不能为空
                DynamicObject wbsObj = entry.getDynamicObject("wbsid");
                if (wbsObj == null) {
                    addErrorMessage(ext, String.format(ResManager.loadKDString(
                            "%1$s页签中存在WBS为空的记录，不允许提交。",
                            "BudgetAdjustBillSubmitValidator_WbsEmpty",
                            "mmc-pmpd-opplugin", new Object[]{}), tabName));
                    // Skips the rest of this row's checks, since the row description needs the WBS
                    // name.
                    continue;
                }
                String wbsName = wbsObj.getString("name");
                // A WBS without a name appears as "?" in messages.
                wbsName = (wbsName != null) ? wbsName : "?";

                String rowDesc = String.format(ResManager.loadKDString(
                        "%1$s页签中WBS为%2$s的分录",
                        "BudgetAdjustBillSubmitValidator_RowDesc",
                        "mmc-pmpd-opplugin", new Object[]{}), tabName, wbsName);

                // 校验2：调整金额不为0
                BigDecimal netAdjust = entry.getBigDecimal("netadjust");
                // Runs for every adjust type, DELETE included, because it comes before the type
                // filter below. Null counts as zero, and compareTo treats 0 and 0.00 alike, so
                // netadjust 0.00 fails.
                if (netAdjust == null || netAdjust.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(ext, String.format(ResManager.loadKDString(
                            "%1$s未发生费用调整，不允许提交。",
                            "BudgetAdjustBillSubmitValidator_NoAdjust",
                            "mmc-pmpd-opplugin", new Object[]{}), rowDesc));
                }

                // 调整类型为新增/修改时做字段为空/0的校验
                String adjustType = entry.getString("adjusttype");
                // Only ADD and MODIFY rows get the tab field checks; DELETE rows and any other
                // type stop here.
                if (!"ADD".equals(adjustType) && !"MODIFY".equals(adjustType)) {
                    continue;
                }

                // Type numbers other than these three get no field checks, only the WBS and
                // netadjust checks above.
                if ("pmpd_materialbudget".equals(typeNumber)) {
                    validateMaterial(ext, entry, rowDesc);
                } else if ("pmpd_mfgcostbudget".equals(typeNumber)) {
                    validateMfgCost(ext, entry, rowDesc);
                } else if ("pmpd_projexpbudget".equals(typeNumber)) {
                    validateProjExp(ext, entry, rowDesc);
                }
            }
        }
    }

    /**
     * 校验材料预算页签
     * 1. 物料不能为空
     * 2. 调后数量不能为空或0
     * 3. 调后单价不能为空或0
     * 4. 调后预算金额不能为0
     */
    private void validateMaterial(ExtendedDataEntity ext, DynamicObject entry, String rowDesc) {
        // 物料
        checkRefField(ext, entry, "materialid", ResManager.loadKDString("物料",
                "BudgetAdjustBillSubmitValidator_FldMaterial", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后数量
        checkDecimalField(ext, entry, "qty", ResManager.loadKDString("调后数量",
                "BudgetAdjustBillSubmitValidator_FldQty", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后单价
        checkDecimalField(ext, entry, "price", ResManager.loadKDString("调后单价",
                "BudgetAdjustBillSubmitValidator_FldPrice", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后预算金额不为0
        checkBudgetAmtNotZero(ext, entry, rowDesc);
    }

    /**
     * 校验制造费用预算页签
     * 1. 费用项不能为空
     * 2. 部门不能为空
     * 3. 调后费率值不能为空或0
     * 4. 调后工时不能为空或0
     * 5. 调后预算金额不能为0
     */
    private void validateMfgCost(ExtendedDataEntity ext, DynamicObject entry, String rowDesc) {
        // 费用项
        checkRefField(ext, entry, "costitemid", ResManager.loadKDString("费用项",
                "BudgetAdjustBillSubmitValidator_FldCostItem", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 部门
        checkRefField(ext, entry, "deptid", ResManager.loadKDString("部门",
                "BudgetAdjustBillSubmitValidator_FldDept", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后费率值
        checkDecimalField(ext, entry, "rate", ResManager.loadKDString("调后费率值",
                "BudgetAdjustBillSubmitValidator_FldRate2", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后工时
        checkDecimalField(ext, entry, "stdhours", ResManager.loadKDString("调后工时",
                "BudgetAdjustBillSubmitValidator_FldStdHours2", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后预算金额不为0
        checkBudgetAmtNotZero(ext, entry, rowDesc);
    }

    /**
     * 校验项目费用预算页签
     * 1. 费用项不能为空
     * 2. 部门不能为空
     * 3. 调后预算金额不能为0
     */
    private void validateProjExp(ExtendedDataEntity ext, DynamicObject entry, String rowDesc) {
        // 费用项
        checkRefField(ext, entry, "costitemid", ResManager.loadKDString("费用项",
                "BudgetAdjustBillSubmitValidator_FldCostItem2", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 部门
        checkRefField(ext, entry, "deptid", ResManager.loadKDString("部门",
                "BudgetAdjustBillSubmitValidator_FldDept2", "mmc-pmpd-opplugin", new Object[]{}), rowDesc);
        // 调后预算金额不为0
        checkBudgetAmtNotZero(ext, entry, rowDesc);
    }

    /**
     * 校验引用型字段是否为空
     */
    private void checkRefField(ExtendedDataEntity ext, DynamicObject entry, String fieldKey, String fieldName, String rowDesc) {
        // A reference field counts as empty when getDynamicObject returns null for it.
        if (entry.getDynamicObject(fieldKey) == null) {
            addErrorMessage(ext, String.format(ResManager.loadKDString(
                    "%1$s存在\"%2$s\"为空的记录，不允许提交。",
                    "BudgetAdjustBillSubmitValidator_FieldEmpty",
                    "mmc-pmpd-opplugin", new Object[]{}), rowDesc, fieldName));
        }
    }

    /**
     * 校验数值型字段是否为空或0
     */
    private void checkDecimalField(ExtendedDataEntity ext, DynamicObject entry, String fieldKey, String fieldName, String rowDesc) {
        BigDecimal value = entry.getBigDecimal(fieldKey);
        // Null and zero both fail, and compareTo makes 0 and 0.000 equal. Example: qty 0.000
        // fails, qty 0.5 passes, and a negative value such as -2 also passes.
        if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
            // Uses the same message key as checkRefField, so an empty reference and a null or zero
            // number produce the same wording.
            addErrorMessage(ext, String.format(ResManager.loadKDString(
                    "%1$s存在\"%2$s\"为空的记录，不允许提交。",
                    "BudgetAdjustBillSubmitValidator_FieldEmpty",
                    "mmc-pmpd-opplugin", new Object[]{}), rowDesc, fieldName));
        }
    }

    /**
     * 校验调后预算金额不为0
     */
    private void checkBudgetAmtNotZero(ExtendedDataEntity ext, DynamicObject entry, String rowDesc) {
        BigDecimal budgetAmt = entry.getBigDecimal("budgetamt");
        // Same null-or-zero rule as checkDecimalField but with its own message; a negative
        // budgetamt passes.
        if (budgetAmt == null || budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
            addErrorMessage(ext, String.format(ResManager.loadKDString(
                    "%1$s存在\"调后预算金额\"为0的记录，不允许提交。",
                    "BudgetAdjustBillSubmitValidator_AmtZero",
                    "mmc-pmpd-opplugin", new Object[]{}), rowDesc));
        }
    }

    /**
     * 根据业务单据标准编号解析页签中文名称
     */
    private String resolveTabName(String typeNumber) {
        // Maps the three known type numbers to localized tab labels; the same numbers pick the
        // field checks in validate.
        if ("pmpd_materialbudget".equals(typeNumber)) {
            return ResManager.loadKDString("材料预算",
                    "BudgetAdjustBillSubmitValidator_TabMat", "mmc-pmpd-opplugin", new Object[]{});
        } else if ("pmpd_mfgcostbudget".equals(typeNumber)) {
            return ResManager.loadKDString("制造费用预算",
                    "BudgetAdjustBillSubmitValidator_TabMfg", "mmc-pmpd-opplugin", new Object[]{});
        } else if ("pmpd_projexpbudget".equals(typeNumber)) {
            return ResManager.loadKDString("项目费用预算",
                    "BudgetAdjustBillSubmitValidator_TabExp", "mmc-pmpd-opplugin", new Object[]{});
        }
        // Fallback label for a null or unrecognized type number.
        return ResManager.loadKDString("预算调整",
                "BudgetAdjustBillSubmitValidator_TabDefault", "mmc-pmpd-opplugin", new Object[]{});
    }
}
