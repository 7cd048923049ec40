/*
 * Checks each bill in a submit batch in a fixed order and stops at the first failing check for
 * that bill. The order is: WBS entries present, scope entries present, at least one scope row with
 * a budget type, then no budget type used twice. Only the duplicate check can name several values,
 * which it joins into one message. A failure on one bill never stops the checks on the others.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 预算单提交校验器（单据级·后端）。
 *
 * <p>校验项：</p>
 * <ol>
 *   <li><b>WBS结构</b>：wbsentryentity 不能为空，否则要求刷新 WBS。</li>
 *   <li><b>内部预算范围非空</b>：scopeentryentity 不能为空，且至少一行已选择预算类型。</li>
 *   <li><b>内部预算类型不重复</b>：scopeentryentity 中 budgetType 不能出现重复值。</li>
 * </ol>
 *
 */
public class BudgetBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();

            // ============ 校验 1：WBS 结构检查 ============
            DynamicObjectCollection wbsEntries = dataEntity.getDynamicObjectCollection("wbsentryentity");
            if (wbsEntries == null || wbsEntries.isEmpty()) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("WBS结构为空，无法提交，请刷新WBS结构后重试。",
                                "BudgetBillSubmitValidator_3", "mmc-pmpd-opplugin"));
                // continue skips this bill's later checks, so each bill gets at most one of the
                // first three errors.
                continue;
            }

            // ============ 校验 2：内部预算范围非空 + 校验 3：预算类型不重复 ============
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("内部预算范围为空，不允许提交。",
                                "BudgetBillSubmitValidator_1", "mmc-pmpd-opplugin"));
                continue;
            }
            boolean hasConfiguredScopeRow = false;
            // A row counts as configured only if its type reference has a primary key. For
            // example, two rows that both lack a type fail here with the same text as an empty
            // entry, but under a different resource key.
            for (DynamicObject r : scopeEntries) {
                DynamicObject bt = r.getDynamicObject("scopebudgeteneityid");
                if (bt != null && bt.getPkValue() != null) {
                    hasConfiguredScopeRow = true;
                    break;
                }
            }
            if (!hasConfiguredScopeRow) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("内部预算范围为空，不允许提交。",
                                "BudgetBillSubmitValidator_4", "mmc-pmpd-opplugin"));
                continue;
            }

            // 收集所有范围行的预算类型，检查是否有重复（同一预算类型出现多次则报错）
            Set<Object> seenTypes = new HashSet<>(scopeEntries.size());
            // Duplicates are collected as display strings, so a type repeated three times is
            // listed only once.
            Set<String> duplicateTypes = new HashSet<>(4);

            for (DynamicObject row : scopeEntries) {
                DynamicObject bt = row.getDynamicObject("scopebudgeteneityid");
                if (bt == null) {
                    continue;
                }
                // Types are compared by primary key, not by name. Rows without a type are ignored,
                // so blank rows never count as duplicates.
                Object btId = bt.getPkValue();
                if (btId == null) {
                    continue;
                }
                if (!seenTypes.add(btId)) {
                    // HashSet.add 返回 false 表示该值已存在 → 重复预算类型
                    String typeName = bt.getString("name");
                    // Example: rows with type keys 5, 7 and 5 fail to add 5 the second time, so
                    // key 5's name is recorded, or the key as text if the name is null.
                    duplicateTypes.add(typeName != null ? typeName : btId.toString());
                }
            }

            // 存在重复预算类型 → 阻止提交并给出明确提示
            if (!duplicateTypes.isEmpty()) {
                // When there are several duplicates, their order in the message follows HashSet
                // iteration, so it is not fixed.
                addErrorMessage(extDataEntity,
                        String.format(
                                ResManager.loadKDString("预算类型存在重复[%1$s]，不允许提交。",
                                        "BudgetBillSubmitValidator_0", "mmc-pmpd-opplugin"),
                                String.join(",", duplicateTypes)));
            }
        }
    }
}
