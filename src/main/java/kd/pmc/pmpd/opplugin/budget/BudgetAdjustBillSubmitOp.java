/*
 * On submit of an adjustment bill, every ADD row without a srcbudgetentryid gets a newly generated
 * id inside the operation transaction. After the transaction, bills with MODIFY or DELETE rows run
 * a writeback rule to get a target budget report. Each target entry is then turned into an amount
 * change: MODIFY rows give budgetamt minus beforebudgetamt, and DELETE rows give the negated
 * target amount. Entries with no matching row, a zero change or another adjust type are dropped.
 * What remains is saved and submitted as an external adjustment bill in a new transaction, and the
 * returned number is stored in the bill's adjustbillno.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bd.mpdm.business.writeback.WritebackExecuteHelper;
import kd.bd.mpdm.common.consts.FullSyncAction;
import kd.bd.mpdm.common.utils.EpmAdjustBillApiHelper;
import kd.bd.mpdm.common.utils.EpmBudgetReportHelper;
import kd.bd.mpdm.common.utils.OlapDataEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.pmc.pmpd.common.util.PreparePropertysUtils;

/**
 * 全面预算调整单 提交操作后插件
 */
public class BudgetAdjustBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to log a failed delete of an external bill that was saved but then failed to
     * submit.
     */
    private static final Log LOG = LogFactory.getLog(BudgetAdjustBillSubmitOp.class);
    
    /**
     * Writeback rule code passed to writeBackTarget; it picks the rule that links this bill to its
     * target budget report.
     */
    private static final String WB_CODE = "pmpd_xbudgetbill-pmpd_budgetbi";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads all properties of pmpd_xbudgetbill so the entry fields read later (adjusttype,
        // srcbudgetentryid, budgetamt, beforebudgetamt) and the header fields adjustreason and
        // adjustbillno are present.
        PreparePropertysUtils.addEntityAllProperties(e.getFieldKeys(), "pmpd_xbudgetbill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // This runs before endOperationTransaction, so ADD rows already carry an id when
            // syncBgmAdjustBill builds its map keyed by srcbudgetentryid.
            presetSourceEntryIdForAddRows(bill);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // Bills are synced one by one; an exception from one bill propagates and stops the
            // loop for the bills after it.
            syncBgmAdjustBill(bill);
        }
    }

    /**
     * 增加行预设 srcbudgetentryid
     */
    private void presetSourceEntryIdForAddRows(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            String adjustType = entry.getString("adjusttype");
            long srcBudgetEntryId = entry.getLong("srcbudgetentryid");
            // Only a zero (unset) id is replaced; a row that already has a non-zero id keeps it.
            if ("ADD".equals(adjustType) && srcBudgetEntryId == 0L) {
                entry.set("srcbudgetentryid", ID.genLongId());
            }
        }
    }

    /**
     * 将修改/删除的调整记录同步生成全面预算调整单并提交
     */
    private void syncBgmAdjustBill(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");

        // 前置判断
        // 根据调整类型筛选修改&删除的记录，如果不存在，直接返回
        boolean hasModifyOrDelete = false;
        // Only MODIFY or DELETE rows need an external bill, so a bill with only ADD or other rows
        // returns here without calling the writeback rule.
        for (DynamicObject entry : entries) {
            String adjustType = entry.getString("adjusttype");
            if ("MODIFY".equals(adjustType) || "DELETE".equals(adjustType)) {
                hasModifyOrDelete = true;
                break;
            }
        }
        if (!hasModifyOrDelete) {
            return;
        }

        // 调用全量同步规则获取目标全面预算报告
        DynamicObject[] modifiedTargets = WritebackExecuteHelper.writeBackTarget(bill, WB_CODE, "audit",
           (srcEntry, matchedDestEntry) -> {
            String adjustType = srcEntry.getString("adjusttype");
            if ("MODIFY".equals(adjustType)) {
                return FullSyncAction.WRITEBACK;
            }
            return FullSyncAction.SKIP;
        });
        
        if (modifiedTargets == null || modifiedTargets.length == 0) {
            return;
        }
        
        // Only the first returned target is used; any further targets are ignored.
        DynamicObject targetBudgetBill = modifiedTargets[0];
        
        // 建立 srcBudgetEntryId -> 调整行 的映射
        Map<Object, DynamicObject> adjustEntryMap = new HashMap<>();
        // Rows with a null id are left out, and if two rows share an id the later row wins.
        // Lookups compare these keys with target primary keys via equals, so both must be of the
        // same type.
        for (DynamicObject entry : entries) {
            Object srcEntryId = entry.get("srcbudgetentryid");
            if (srcEntryId != null) {
                adjustEntryMap.put(srcEntryId, entry);
            }
        }
        
        DynamicObjectCollection targetEntries = targetBudgetBill.getDynamicObjectCollection("entryentity");
        
        // 遍历目标预算单，进行金额同步
        Iterator<DynamicObject> iterator = targetEntries.iterator();
        while (iterator.hasNext()) {
            DynamicObject targetEntry = iterator.next();
            Object targetEntryId = targetEntry.getPkValue();
            
            DynamicObject adjustEntry = adjustEntryMap.get(targetEntryId);
            
            // Target entries that no adjustment row points to are removed, so the external bill
            // carries only adjusted lines.
            if (adjustEntry == null) {
                // 无对应调整行，移除
                iterator.remove();
                continue;
            }
            
            String adjustType = adjustEntry.getString("adjusttype");
            
            if ("MODIFY".equals(adjustType)) {
                // 修改类型：budgetamt - beforebudgetamt
                BigDecimal afterAmt = adjustEntry.getBigDecimal("budgetamt");
                BigDecimal beforeAmt = adjustEntry.getBigDecimal("beforebudgetamt");
                if (afterAmt == null) {
                    afterAmt = BigDecimal.ZERO;
                }
                if (beforeAmt == null) {
                    beforeAmt = BigDecimal.ZERO;
                }
                // Example: budgetamt 120 and beforebudgetamt 100 give 20 as the target amount;
                // nulls count as zero, so budgetamt null and beforebudgetamt 50 give -50.
                BigDecimal diff = afterAmt.subtract(beforeAmt);
                targetEntry.set("budgetamt", diff);
                if (diff.compareTo(BigDecimal.ZERO) == 0) {
                    // A zero change means nothing moved, so the row is dropped after its amount is
                    // set.
                    iterator.remove();
                }
            }
            else if ("DELETE".equals(adjustType)) {
                // 删除类型：-budgetamt
                BigDecimal budgetAmt = targetEntry.getBigDecimal("budgetamt");
                if (budgetAmt == null) {
                    budgetAmt = BigDecimal.ZERO;
                }
                // Example: a target amount of 80 becomes -80; a null amount becomes zero.
                targetEntry.set("budgetamt", budgetAmt.negate());
            }
            else {
                // 非“删除/修改”
                iterator.remove();
            }
        }
        // 检查同步完成后，分录是否已经空了，空了就不提交了。
        if (targetEntries.isEmpty()) {
            // If every entry was removed, no external bill is created and adjustbillno is left as
            // it was.
            return;
        }
        
        // 将同步后的预算明细构建成OlapData结构保存至接口所需的结构
        OlapDataEntity olapData = EpmBudgetReportHelper.buildOlapData(targetBudgetBill, false);
        // Builds the save parameters from the adjusted target as OLAP data, adding the bill's
        // adjustreason.
        EpmAdjustBillApiHelper.AdjustBillSaveParam param = EpmAdjustBillApiHelper.buildAdjustParamFromOlapData(olapData, bill.getString("adjustreason"));
        // Stays empty until saveBill returns, which is how the catch block tells a failed save
        // from a failed submit.
        String billNumber = "";
        // The external save and submit run in their own new transaction. On failure it is marked
        // for rollback and the exception is rethrown, so the operation fails.
        try (TXHandle tx = TX.requiresNew()) { // 新起事务
            try {
                billNumber = EpmAdjustBillApiHelper.saveBill(param); // 保存
                EpmAdjustBillApiHelper.submitBill(billNumber); // 提交
            } catch (Exception e) {
                tx.markRollback();
                // 若提交前保存失败单号为空，若提交失败，则尝试删除已保存的单据
                if (StringUtils.isNotEmpty(billNumber)) {
                    try {
                        EpmAdjustBillApiHelper.deleteBill(billNumber);
                    } catch (Exception deleteEx) {
                        LOG.error(
                                String.format(
                                        ResManager.loadKDString(
                                                "全面预算调整单提交失败后，再删除时仍然失败，单据编号为：%1$s。",
                                                "BudgetAdjustBillSubmitOp_0",
                                                "mmc-pmpd-opplugin",
                                                new Object[] {}),
                                        billNumber),
                                deleteEx);
                    }
                }
                throw e;
            }
        }

        // 更新到本地原单对应字段
        bill.set("adjustbillno", billNumber);
        // Saved with a separate update because this runs after the operation transaction; the
        // unsubmit operation reads adjustbillno to find the external bill.
        SaveServiceHelper.update(new DynamicObject[] {bill});
    }
}
