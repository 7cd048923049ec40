/*
 * Blocks unsubmitting a project budget bill whose scope rows already point to generated downstream
 * budget bills, and asks the user to recall them first. Unlike the recall validator it runs no
 * query: any row with a non-null, non-zero downstream id blocks, whatever that bill's status. Each
 * blocking row contributes a type name and a bill number, and they are joined into one error per
 * bill.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 项目预算单撤销校验器（单据级·后端）。
 * <p>
 * 场景：当 scopeentryentity.scopesubbillid 不为空（已生成下游预算单）时，
 * 禁止直接撤销当前预算单，要求用户先执行内部预算收回操作。
 *
 */
public class BudgetBillUnsubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Uses the same three scope fields as the recall validator, because the message needs the
        // type number and bill number as well as the id.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        // 需要读取预算范围分录中的已生成单据信息
        fields.add("scopeentryentity.scopebudgeteneityid.number");
        fields.add("scopeentryentity.scopesubbillid");
        fields.add("scopeentryentity.scopesubbillno");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            // A bill with no scope rows passes unchecked.
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                continue;
            }

            // 收集所有已生成下游预算单的范围行描述（预算类型 + 单据编号）
            List<String> generatedBillDescs = new ArrayList<>();
            for (DynamicObject row : scopeEntries) {
                // scopesubbillid 不为空且不为 0 表示下游预算单已生成
                Object subBillId = row.get("scopesubbillid");
                if (subBillId == null || Long.valueOf(0L).equals(subBillId)) {
                    continue;
                }
                // 取预算类型名称（通过 number 映射）
                DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                // A row with a downstream id but no type still blocks; its null number falls
                // through to the generic name in getBudgetTypeName.
                String budgetTypeNumber = budgetTypeObj != null ? budgetTypeObj.getString("number") : null;
                String entityName = getBudgetTypeName(budgetTypeNumber);
                // 单据编号
                String subBillNo = row.getString("scopesubbillno");
                // Example: rows with a material and a manufacturing-cost downstream bill give two
                // entries, which become one list in a single message.
                generatedBillDescs.add(entityName + "[" + subBillNo + "]");
            }

            if (!generatedBillDescs.isEmpty()) {
                // The separator is itself loaded as a resource, so a localized message can use a
                // different delimiter.
                String billList = String.join(
                        ResManager.loadKDString("、", "BudgetBillUnsubmitValidator_Sep", "mmc-pmpd-opplugin"),
                        generatedBillDescs);
                addErrorMessage(extDataEntity,
                        String.format(
                                ResManager.loadKDString("已生成%1$s，不允许撤销项目预算单，请先进行内部预算收回。",
                                        "BudgetBillUnsubmitValidator_0", "mmc-pmpd-opplugin"),
                                billList));
            }
        }
    }

    /**
     * 根据预算主体编号返回预算单据名称。
     */
    private static String getBudgetTypeName(String budgetTypeNumber) {
        // Null and unknown numbers fall through to the generic internal budget name, whereas the
        // recall validator returns the number itself.
        if ("pmpd_materialbudget".equals(budgetTypeNumber)) {
            return ResManager.loadKDString("材料预算单", "BudgetBillUnsubmitValidator_T0", "mmc-pmpd-opplugin");
        } else if ("pmpd_mfgcostbudget".equals(budgetTypeNumber)) {
            return ResManager.loadKDString("制造费用预算单", "BudgetBillUnsubmitValidator_T1", "mmc-pmpd-opplugin");
        } else if ("pmpd_projexpbudget".equals(budgetTypeNumber)) {
            return ResManager.loadKDString("项目费用预算单", "BudgetBillUnsubmitValidator_T2", "mmc-pmpd-opplugin");
        }
        return ResManager.loadKDString("内部预算单", "BudgetBillUnsubmitValidator_T3", "mmc-pmpd-opplugin");
    }
}
