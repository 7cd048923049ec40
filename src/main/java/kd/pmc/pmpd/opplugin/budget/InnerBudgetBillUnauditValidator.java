/*
 * Blocks the unaudit of bills whose linked budget bill is itself audited. It first gathers the
 * distinct budgetbillid values of all entities and fetches id, status and number for them in one
 * query. It then walks the entities again and adds an error to each one whose linked bill has the
 * audited status. Entities with no usable link, or whose link matches no queried row, pass.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InnerBudgetBillUnauditValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("budgetbillid");
        return fields;
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Kept as a set, so several entities that point at the same budget bill put only one id
        // into the query.
        Set<Object> budgetBillIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity extDataEntity : dataEntities) {
            Long budgetBillId = extractBudgetBillId(extDataEntity.getDataEntity());
            if (budgetBillId != null) {
                budgetBillIds.add(budgetBillId);
            }
        }

        // With no linked ids there is nothing to check, so the query is skipped.
        if (budgetBillIds.isEmpty()) {
            return;
        }

        Map<Object, DynamicObject> billInfoMap = batchQueryBillInfo(budgetBillIds);

        for (ExtendedDataEntity extDataEntity : dataEntities) {
            Long budgetBillId = extractBudgetBillId(extDataEntity.getDataEntity());
            if (budgetBillId == null) {
                continue;
            }
            DynamicObject billInfo = billInfoMap.get(budgetBillId);
            if (billInfo == null) {
                continue;
            }

            // "C" is the audited bill status
            String billStatus = billInfo.getString("billstatus");
            if (!"C".equals(billStatus)) {
                continue;
            }

            String billNo = billInfo.getString("billno");
            // Falls back to the numeric id when the queried row has no bill number, so the message
            // still names the bill.
            String billNoDisplay = (billNo != null) ? billNo : String.valueOf(budgetBillId);
            addErrorMessage(extDataEntity, String.format(
                    ResManager.loadKDString("项目预算单%s的单据状态为已审核，不允许反审核。",
                            "InnerBudgetBillUnauditValidator_0", "mmc-pmpd-opplugin")
                    ,
                    billNoDisplay));
        }
    }

    /**
     * Returns the linked id as a Long, or null for a missing link, a referenced object whose
     * primary key is not a Long, a raw id of zero, or any other value type.
     */
    private static Long extractBudgetBillId(DynamicObject innerBill) {
        Object raw = innerBill.get("budgetbillid");
        if (raw == null) {
            return null;
        }
        if (raw instanceof DynamicObject) {
            Object pk = ((DynamicObject) raw).getPkValue();
            return (pk instanceof Long) ? (Long) pk : null;
        } else if (raw instanceof Long) {
            Long id = (Long) raw;
            return (id != 0L) ? id : null;
        }
        return null;
    }

    private Map<Object, DynamicObject> batchQueryBillInfo(Set<Object> budgetBillIds) {
        Map<Object, DynamicObject> result = new HashMap<>(budgetBillIds.size());
        QFilter filter = new QFilter("id", "in", budgetBillIds.toArray());
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "pmpd_budgetbill",
                "id,billstatus,billno",
                new QFilter[]{filter});
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Keys are whatever the query returns for id, and validate looks them up with the
                // Long from extractBudgetBillId, so a match needs an equal Long key.
                result.put(row.get("id"), row);
            }
        }
        return result;
    }
}
