/*
 * Reloads each requested budget bill and recomputes its three type totals and its grand total from
 * the detail rows. It then derives the phase from the scope rows and saves the bill before moving
 * to the next id. Ids that load as null are collected and become the failure message of the
 * returned map.
 */
package kd.mmc.pmpd.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pmpd.mservice.api.BudgetBillSyncService;

/**
 * 项目预算单同步服务实现。
 * <p>
 * materialtotal / costtotal / expensetotal ← 预算详情分录按内部预算类型汇总的 budgetamt，
 * budgetgrandtotal ← 三者之和；已选预算类型的范围行全部为 C 时 budgetphase ← SUMMARY，否则 INTERNAL。
 */
public class BudgetBillSyncServiceImpl implements BudgetBillSyncService {

    @Override
    public Map<String, Object> syncBudgetBillPhaseAndTotals(List<Object> budgetBillIds, Map<String, Object> params) {
        List<Object> missingIds = new ArrayList<>();
        for (Object budgetBillId : budgetBillIds) {
            // A missing id does not stop the batch, and bills handled before it are already saved.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(budgetBillId, "pmpd_budgetbill");
            if (bill == null) {
                missingIds.add(budgetBillId);
                continue;
            }
            BigDecimal materialTotal = BigDecimal.ZERO;
            BigDecimal costTotal = BigDecimal.ZERO;
            BigDecimal expenseTotal = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Null amounts count as zero, so a blank row adds nothing to the sum.
                BigDecimal amount = row.getBigDecimal("budgetamt") == null ? BigDecimal.ZERO : row.getBigDecimal("budgetamt");
                // The type is the id of the row's internal-bill entity; rows of any other type add
                // to no total.
                String type = row.getString("innerbillentityid.id");
                if ("pmpd_materialbudget".equals(type)) {
                    materialTotal = materialTotal.add(amount);
                } else if ("pmpd_mfgcostbudget".equals(type)) {
                    costTotal = costTotal.add(amount);
                } else if ("pmpd_projexpbudget".equals(type)) {
                    expenseTotal = expenseTotal.add(amount);
                }
            }
            // Example: rows of 100 material, 30 cost, 20 expense and 5 of an unlisted type give
            // totals of 100, 30 and 20 and a grand total of 150.
            bill.set("materialtotal", materialTotal);
            bill.set("costtotal", costTotal);
            bill.set("expensetotal", expenseTotal);
            bill.set("budgetgrandtotal", materialTotal.add(costTotal).add(expenseTotal));
            // This starts as true, so a bill with no typed scope rows, or no scope rows at all,
            // becomes SUMMARY.
            boolean allCompleted = true;
            for (DynamicObject scopeRow : bill.getDynamicObjectCollection("scopeentryentity")) {
                // Scope rows without a budget type are ignored; a single typed row with any status
                // other than C makes the phase INTERNAL.
                if (scopeRow.getDynamicObject("scopebudgeteneityid") != null
                        && !"C".equals(scopeRow.getString("scopebudgetstatus"))) {
                    allCompleted = false;
                }
            }
            bill.set("budgetphase", allCompleted ? "SUMMARY" : "INTERNAL");
            // Each bill is saved on its own, so a later failure leaves earlier bills saved.
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        Map<String, Object> result = new HashMap<>(2);
        // success is false as soon as any id was missing, even though the bills that were found
        // were still updated.
        result.put("success", missingIds.isEmpty());
        if (!missingIds.isEmpty()) {
            // The missing ids are inserted through the list's toString, e.g. [1001, 1002].
            result.put("msg", String.format(ResManager.loadKDString("项目预算单不存在：%1$s。",
                    "BudgetBillSyncServiceImpl_0", "mmc-pmpd-mservice"), missingIds));
        }
        return result;
    }
}
