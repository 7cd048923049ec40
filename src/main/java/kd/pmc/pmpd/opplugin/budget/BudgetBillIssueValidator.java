/*
 * Blocks the issue operation for any bill whose internal budget scope is empty, has no row with a
 * budget type number, or has every such row already linked to a sub bill. Per bill, it counts the
 * configured rows and the rows with a generated sub bill. It uses the same null-or-Long-zero test
 * as BudgetBillIssueOp, so a bill that passes here has at least one row that the issue operation
 * will group and push.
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

/**
 * 下达操作 AbstractValidator
 * <p>
 * 校验当前单据内部预算范围是否已配置，
 * 且至少有一个预算类型的内部预算单尚未生成。
 */
public class BudgetBillIssueValidator extends AbstractValidator {

    // ============================================================================
    // 1. 准备属性
    // ============================================================================

    @Override
    public Set<String> preparePropertys() {
        // Copies the parent's field set before adding the scope columns that validate reads.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("scopeentryentity.scopebudgeteneityid.number");
        fields.add("scopeentryentity.scopesubbillid");
        fields.add("scopeentryentity.scopesubbillno");
        return fields;
    }

    // ============================================================================
    // 2. 执行校验
    // ============================================================================

    @Override
    public void validate() {
        // Each bill gets at most one error, because every failing check ends with continue or is
        // the last check.
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();

            // 校验1: 内部预算范围是否已配置（scopeentryentity 是否存在配置行）
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("内部预算范围未配置，不允许下达。",
                                "BudgetBillIssueValidator_0", "mmc-pmpd-opplugin"));
                continue;
            }

            // 校验2: 是否存在未执行的预算类型（有配置行且 scopesubbillid 为空）
            int configuredCount = 0;
            int generatedCount = 0;
            for (DynamicObject row : scopeEntries) {
                DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                if (budgetTypeObj == null) {
                    continue;
                }
                String budgetType = budgetTypeObj.getString("number");
                if (StringUtils.isBlank(budgetType)) {
                    continue;
                }
                // A row counts as configured only when it has a budget type with a non-blank
                // number, matching the rows BudgetBillIssueOp considers.
                configuredCount++;

                Object subBillId = row.get("scopesubbillid");
                // For example, three configured rows with two generated ids pass, while three and
                // three give the "already fully generated" error.
                if (subBillId != null && !Long.valueOf(0L).equals(subBillId)) {
                    generatedCount++;
                }
            }

            // Covers bills that have scope rows but none with a usable budget type number.
            if (configuredCount == 0) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("内部预算范围未配置任何预算类型，不允许下达。",
                                "BudgetBillIssueValidator_1", "mmc-pmpd-opplugin"));
                continue;
            }

            if (generatedCount == configuredCount) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("内部预算单已全部生成，不可重复下达。",
                                "BudgetBillIssueValidator_2", "mmc-pmpd-opplugin"));
            }
        }
    }
}
