/*
 * Runs two independent save checks over a batch of adjustment bills. validateUnauditedConflict
 * gathers the budget IDs of the whole batch and runs one query on pmpd_xbudgetbill for bills on
 * those budgets whose billstatus is A or B. It maps each budget ID to the bill numbers found, then
 * reports to each bill the other numbers on its budget. validateAmtOverflow groups each bill's
 * entry rows by type number and tests every budgetamt and netadjust value, plus the per-type sum
 * of budgetamt, against MAX_AMOUNT. Only the constants are shared; each call keeps its own maps.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算调整单 - 保存综合校验器
 */
public class BudgetAdjustBillSaveValidator extends AbstractValidator {

    /**
     * Records each conflict found by the first check, together with the source budget number.
     */
    private static final Log LOG = LogFactory.getLog(BudgetAdjustBillSaveValidator.class);

    /** 金额允许的最大绝对值 */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.9999999999");

    @Override
    public Set<String> preparePropertys() {
        // Adds the header fields budgetid, budgetno and billno, which the conflict check reads,
        // next to the entry fields used by the amount check.
        Set<String> fields = new HashSet<>(super.preparePropertys());
        fields.add("entryentity");
        fields.add("budgetid");
        fields.add("budgetno");
        fields.add("billno");
        fields.add("entryentity.innerbillentityid");
        fields.add("entryentity.budgetamt");
        fields.add("entryentity.netadjust");
        fields.add("entryentity.wbsid");
        fields.add("entryentity.materialid");
        fields.add("entryentity.costitemid");
        fields.add("entryentity.deptid");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The checks do not depend on each other, so a bill with a conflict still gets its amounts
        // tested.
        validateUnauditedConflict(dataEntities);
        validateAmtOverflow(dataEntities);
    }

    // ── 校验一：同一项目预算单不能存在多个未审核的调整单 ──────────

    private void validateUnauditedConflict(ExtendedDataEntity[] dataEntities) {
        // IDs are collected across the whole batch so one query serves every bill, and the set
        // drops repeats when several bills share a budget.
        Set<Object> allBudgetIds = new HashSet<>();
        for (ExtendedDataEntity ext : dataEntities) {
            Object budgetId = extractBudgetId(ext.getDataEntity(), "budgetid");
            if (budgetId != null) {
                allBudgetIds.add(budgetId);
            }
        }
        // When no bill has a budget ID, no query is issued.
        if (allBudgetIds.isEmpty()) {
            return;
        }

        // 按 budgetid 查询状态为 A、B 的未审核调整单
        QFilter budgetFilter = new QFilter("budgetid", "in", allBudgetIds.toArray());
        QFilter unauditedFilter = new QFilter("billstatus", "in", new String[]{"A", "B"});

        // Only billno and budgetid are fetched. Bills in this batch that are already stored with
        // status A or B can appear in the result, which is why each bill later removes its own
        // number.
        DynamicObjectCollection unauditedBills = QueryServiceHelper.query(
                "pmpd_xbudgetbill",
                "billno,budgetid",
                new QFilter[]{budgetFilter, unauditedFilter});

        if (unauditedBills == null || unauditedBills.isEmpty()) {
            return;
        }

        // budgetId -> Set<billno>，供逐条校验时直接查找
        Map<Object, Set<String>> budgetIdToBillNos = new HashMap<>();
        for (DynamicObject row : unauditedBills) {
            String billNo = row.getString("billno");
            // On a bill the field can hold a basedata object while a query row holds a plain
            // value; reducing both to the primary key lets map lookups match.
            Object budgetId = extractBudgetId(row, "budgetid");
            if (billNo != null && budgetId != null) {
                budgetIdToBillNos.computeIfAbsent(budgetId, k -> new HashSet<>()).add(billNo);
            }
        }

        for (ExtendedDataEntity ext : dataEntities) {
            DynamicObject dataEntity = ext.getDataEntity();
            String currentBillNo = dataEntity.getString("billno");
            Object ownBudgetId = extractBudgetId(dataEntity, "budgetid");
            if (ownBudgetId == null) {
                continue;
            }
            // The numbers are copied into a fresh set so that removing the current bill does not
            // change the shared map entry used by other bills on the same budget.
            Set<String> conflictBillNos = new HashSet<>();
            Set<String> billNos = budgetIdToBillNos.get(ownBudgetId);
            if (billNos != null) {
                conflictBillNos.addAll(billNos);
            }
            // 剔除当前单据本身
            if (currentBillNo != null) {
                // If budget 5 has stored bills X1 and X2, saving X1 leaves {X2} and reports it. A
                // bill with a null number removes nothing, so both X1 and X2 are reported.
                conflictBillNos.remove(currentBillNo);
            }
            if (!conflictBillNos.isEmpty()) {
                // A null budgetno is shown as an empty string in the message.
                String sourceBillNo = dataEntity.getString("budgetno");
                LOG.warn("saveValidator: sourceBillNo={}, unauditedAdjustBills={}",
                        sourceBillNo, conflictBillNos);
                addErrorMessage(ext, String.format(
                        ResManager.loadKDString(
                                "项目预算单（%1$s）存在未审核的项目预算调整单（%2$s）。",
                                "BudgetAdjustBillSaveValidator_0", "mmc-pmpd-opplugin"),
                        sourceBillNo != null ? sourceBillNo : "",
                        String.join(",", conflictBillNos)));
            }
        }
    }

    /**
     * 从 DynamicObject 字段中提取 budgetId（基础资料取主键，否则取原值）
     */
    private Object extractBudgetId(DynamicObject obj, String fieldKey) {
        // A basedata object yields its primary key; any other value, including null, is returned
        // as it is.
        Object budgetId = obj.get(fieldKey);
        if (budgetId instanceof DynamicObject) {
            budgetId = ((DynamicObject) budgetId).getPkValue();
        }
        return budgetId;
    }

    // ── 校验二：输入列（预算金额、净调整额）decimal 范围检查 ─────────

    private void validateAmtOverflow(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity ext : dataEntities) {
            DynamicObject bill = ext.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            // Every row whose type object has a non-null number is grouped here, whatever its
            // adjusttype; an empty number forms its own group.
            Map<String, List<DynamicObject>> typeGroups = new HashMap<>(4);
            for (DynamicObject row : entries) {
                DynamicObject innerBillTypeObj = row.getDynamicObject("innerbillentityid");
                String typeNumber = innerBillTypeObj != null ? innerBillTypeObj.getString("number") : null;
                if (typeNumber == null) {
                    continue;
                }
                typeGroups.computeIfAbsent(typeNumber, k -> new ArrayList<>()).add(row);
            }

            for (Map.Entry<String, List<DynamicObject>> group : typeGroups.entrySet()) {
                String budgetType = group.getKey();
                List<DynamicObject> rows = group.getValue();
                // An unknown type number is used as its own display name.
                String typeName = resolveBudgetTypeName(budgetType);
                checkAdjustEntryOverflow(ext, rows, budgetType, typeName);
                checkAdjustTypeSummaryOverflow(ext, rows, typeName);
            }
        }
    }

    private void checkAdjustEntryOverflow(ExtendedDataEntity ext, List<DynamicObject> rows,
                                          String budgetType, String typeName) {
        List<String> budgetAmtDescs = new ArrayList<>();
        List<String> netAdjustDescs = new ArrayList<>();

        for (DynamicObject row : rows) {
            BigDecimal budgetAmt = row.getBigDecimal("budgetamt");
            // Because compareTo must be greater than zero, a value exactly equal to MAX_AMOUNT
            // passes. Null amounts are skipped, and abs makes large negatives fail the same way.
            if (budgetAmt != null && budgetAmt.abs().compareTo(MAX_AMOUNT) > 0) {
                budgetAmtDescs.add(buildRowDesc(row, budgetType));
            }

            BigDecimal netAdjust = row.getBigDecimal("netadjust");
            if (netAdjust != null && netAdjust.abs().compareTo(MAX_AMOUNT) > 0) {
                netAdjustDescs.add(buildRowDesc(row, budgetType));
            }
        }

        // One message is built per field per type, listing rows in entry order; a row over the
        // limit on both fields appears in both messages.
        if (!budgetAmtDescs.isEmpty()) {
            addErrorMessage(ext, String.format(
                    ResManager.loadKDString(
                            "%1$s预算金额超出允许的最大精度[%2$s]，请调整预算金额。",
                            "BudgetAdjustBillSaveValidator_1", "mmc-pmpd-opplugin"),
                    typeName, String.join("; ", budgetAmtDescs)));
        }
        if (!netAdjustDescs.isEmpty()) {
            addErrorMessage(ext, String.format(
                    ResManager.loadKDString(
                            "%1$s净调整额超出允许的最大精度[%2$s]，请调整净调整额。",
                            "BudgetAdjustBillSaveValidator_2", "mmc-pmpd-opplugin"),
                    typeName, String.join("; ", netAdjustDescs)));
        }
    }

    private void checkAdjustTypeSummaryOverflow(ExtendedDataEntity ext, List<DynamicObject> rows,
                                                String typeName) {
        // Only budgetamt is summed, with nulls counted as zero. Two rows of 6000000000000 each
        // pass the row check, yet their sum, 12000000000000, exceeds the limit.
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal budgetAmt = row.getBigDecimal("budgetamt");
            if (budgetAmt != null) {
                sum = sum.add(budgetAmt);
            }
        }
        if (sum.abs().compareTo(MAX_AMOUNT) > 0) {
            addErrorMessage(ext, String.format(
                    ResManager.loadKDString(
                            "%1$s汇总金额超出允许的最大精度，请检查分录金额。",
                            "BudgetAdjustBillSaveValidator_3", "mmc-pmpd-opplugin"),
                    typeName));
        }
    }

    // ── 工具方法 ──────────────────────────────────────────────

    private String buildRowDesc(DynamicObject row, String budgetType) {
        // Every number other than the material one, unknown numbers included, gets the three-part
        // WBS/department/cost item description.
        if ("pmpd_materialbudget".equals(budgetType)) {
            return buildMaterialDesc(row);
        } else {
            return buildExpenseDesc(row);
        }
    }

    /**
     * A missing object or a null name becomes "?", so a row with neither reads "?/?".
     */
    private String buildMaterialDesc(DynamicObject row) {
        DynamicObject wbsObj = row.getDynamicObject("wbsid");
        DynamicObject materialObj = row.getDynamicObject("materialid");
        String wbsName = wbsObj != null ? wbsObj.getString("name") : "?";
        String materialName = materialObj != null ? materialObj.getString("name") : "?";
        return (wbsName != null ? wbsName : "?")
                + "/" + (materialName != null ? materialName : "?");
    }

    /**
     * Follows the same "?" rule with three parts, e.g. "A/?/?" when only the WBS is set.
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
     * The material type is covered here because the amount check runs for every group; an
     * unrecognized number is returned as it is.
     */
    private String resolveBudgetTypeName(String budgetType) {
        if ("pmpd_materialbudget".equals(budgetType)) {
            return ResManager.loadKDString("材料预算",
                    "BudgetAdjustBillSaveValidator_4", "mmc-pmpd-opplugin");
        } else if ("pmpd_projexpbudget".equals(budgetType)) {
            return ResManager.loadKDString("项目费用预算",
                    "BudgetAdjustBillSaveValidator_5", "mmc-pmpd-opplugin");
        } else if ("pmpd_mfgcostbudget".equals(budgetType)) {
            return ResManager.loadKDString("制造费用预算",
                    "BudgetAdjustBillSaveValidator_6", "mmc-pmpd-opplugin");
        }
        return budgetType;
    }
}
