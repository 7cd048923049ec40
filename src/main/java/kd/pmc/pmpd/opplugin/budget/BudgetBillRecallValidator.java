/*
 * Blocks recalling a project budget bill while any downstream bill it generated is still submitted
 * or audited. validate makes two passes over the same scope rows. The first pass groups downstream
 * bill ids by budget type number, and that number also serves as the entity to query.
 * batchQueryBillStatus then runs one status query per type. The second pass applies the same row
 * filters and looks each id up in the resulting status maps. Both passes must skip exactly the
 * same rows, so that every id looked up is one that was queried.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算单收回校验器。
 * <p>
 * 收集全部数据实体范围明细中的下游单据后，按预算类型分组批量查询其 billstatus，
 * 每种预算类型只查询一次。
 * 任一下游单据状态为【已提交(B)】或【已审核(C)】时阻止收回。
 */
public class BudgetBillRecallValidator extends AbstractValidator {

    /**
     * Adds the three scope fields read below to the base set, so the type number, downstream id
     * and downstream bill number are available on every row this validator walks.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("scopeentryentity.scopebudgeteneityid.number");
        fields.add("scopeentryentity.scopesubbillid");
        fields.add("scopeentryentity.scopesubbillno");
        return fields;
    }

    @Override
    public void validate() {
        // 按预算类型分组收集全部下游单据 ID
        // budgetType → list of subBillIds
        Map<String, List<Object>> typeToSubBillIds = new LinkedHashMap<>();
        Set<ExtendedDataEntity> billsWithSubBills = new HashSet<>();
        // Ids from every bill in the batch go into one list per type, so two bills that both point
        // at material budgets cost a single query. The LinkedHashMap keeps types in first-seen
        // order for the query loop. Duplicate ids are not removed.
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject row : scopeEntries) {
                DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                if (budgetTypeObj == null) {
                    continue;
                }
                String budgetType = budgetTypeObj.getString("number");
                if (StringUtils.isBlank(budgetType)) {
                    continue;
                }
                Object subBillId = row.get("scopesubbillid");
                // A row with no downstream bill carries null or a Long zero. Both are skipped, so
                // such rows are neither queried nor checked.
                if (subBillId == null || Long.valueOf(0L).equals(subBillId)) {
                    continue;
                }
                typeToSubBillIds.computeIfAbsent(budgetType, k -> new ArrayList<>()).add(subBillId);
                billsWithSubBills.add(extDataEntity);
            }
        }

        // 没有下游单据的数据实体均不合法
        // Every bill none of whose rows has both a type and a downstream id gets the
        // nothing-to-recall error; if no bill in the batch has one, no query runs.
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            if (!billsWithSubBills.contains(extDataEntity)) {
                addErrorMessage(extDataEntity,
                        ResManager.loadKDString("没有需要收回的下游单据。",
                                "BudgetBillRecallValidator_1", "mmc-pmpd-opplugin"));
            }
        }
        if (typeToSubBillIds.isEmpty()) {
            return;
        }

        // 按预算类型批量查询状态，每种类型 1 次查询
        Map<String, Map<Object, String>> typeToIdStatusMap = batchQueryBillStatus(typeToSubBillIds);

        // 再次遍历，找出状态为已提交/已审核的行，生成错误消息
        for (ExtendedDataEntity extDataEntity : getDataEntities()) {
            // Second pass. A bill with no qualifying rows of its own already has its error from
            // above and finds nothing here.
            DynamicObject dataEntity = extDataEntity.getDataEntity();
            DynamicObjectCollection scopeEntries = dataEntity.getDynamicObjectCollection("scopeentryentity");
            if (scopeEntries == null || scopeEntries.isEmpty()) {
                continue;
            }

            List<String> invalidDescs = new ArrayList<>();
            for (DynamicObject row : scopeEntries) {
                DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
                if (budgetTypeObj == null) {
                    continue;
                }
                String budgetType = budgetTypeObj.getString("number");
                if (StringUtils.isBlank(budgetType)) {
                    continue;
                }
                Object subBillId = row.get("scopesubbillid");
                if (subBillId == null || Long.valueOf(0L).equals(subBillId)) {
                    continue;
                }

                Map<Object, String> idStatusMap = typeToIdStatusMap.get(budgetType);
                // An id the query did not return gives a null status, which is neither B nor C, so
                // that row does not block.
                String billStatus = idStatusMap != null ? idStatusMap.get(subBillId) : null;
                // 已提交(B) / 已审核(C) 状态阻止收回
                if ("B".equals(billStatus) || "C".equals(billStatus)) {
                    String billNo = row.getString("scopesubbillno");
                    String entityName = resolveEntityName(budgetType);
                    // Example: a material budget row whose downstream bill number is X and whose
                    // status is C adds the resolved bill name followed by [X]. All such entries of
                    // one bill are joined with 、 into one message.
                    invalidDescs.add(entityName + "[" + billNo + "]");
                }
            }

            // One error per bill lists every blocking downstream bill at once, rather than one
            // error per row.
            if (!invalidDescs.isEmpty()) {
                addErrorMessage(extDataEntity,
                        String.format(
                                ResManager.loadKDString("%1$s为已提交或已审核状态，请先进行反审核或撤销操作后再收回。",
                                        "BudgetBillRecallValidator_0", "mmc-pmpd-opplugin"),
                                String.join("、", invalidDescs)));
            }
        }
    }

    /**
     * 按预算类型分组批量查询下游单据状态（每种类型 1 次查询）。
     */
    private Map<String, Map<Object, String>> batchQueryBillStatus(Map<String, List<Object>> typeToSubBillIds) {
        // budgetType → (id → billstatus)
        Map<String, Map<Object, String>> result = new HashMap<>(typeToSubBillIds.size());
        // Each type number is used directly as the entity to query, with an IN filter over that
        // type's collected ids; only id and billstatus are read.
        for (Map.Entry<String, List<Object>> entry : typeToSubBillIds.entrySet()) {
            String budgetType = entry.getKey();
            List<Object> subBillIds = entry.getValue();
            QFilter filter = new QFilter("id", "in", subBillIds.toArray());
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    budgetType, "id,billstatus", new QFilter[]{filter});
            Map<Object, String> idStatusMap = new HashMap<>(rows != null ? rows.size() : 0);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    // Keys are the ids as returned by getLong. A duplicate id collected twice
                    // simply overwrites the same entry.
                    idStatusMap.put(row.getLong("id"), row.getString("billstatus"));
                }
            }
            // Every queried type gets an entry, even an empty one, so validate finds a map for
            // each type it collected.
            result.put(budgetType, idStatusMap);
        }
        return result;
    }

    /**
     * Maps the three known budget entity numbers to localized bill names. Any other number is
     * returned unchanged and appears as-is in the message.
     */
    private static String resolveEntityName(String entity) {
        if ("pmpd_materialbudget".equals(entity)) {
            return ResManager.loadKDString("材料预算单", "BudgetBillRecallValidator_mat", "mmc-pmpd-opplugin");
        } else if ("pmpd_mfgcostbudget".equals(entity)) {
            return ResManager.loadKDString("制造费用预算单", "BudgetBillRecallValidator_mfg", "mmc-pmpd-opplugin");
        } else if ("pmpd_projexpbudget".equals(entity)) {
            return ResManager.loadKDString("项目费用预算单", "BudgetBillRecallValidator_proj", "mmc-pmpd-opplugin");
        }
        return entity;
    }
}
