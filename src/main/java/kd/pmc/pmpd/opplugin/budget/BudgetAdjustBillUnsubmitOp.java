/*
 * After an unsubmit, each bill with an adjustbillno gets its external adjustment bill removed. A
 * status lookup uses the report EPM number from the linked pmpd_budgetbill; the bill is
 * unsubmitted when the status is "B" and is then deleted, all in a new transaction. Any failure
 * marks that transaction for rollback, is logged and rethrown, and stops the operation. On success
 * the bill's adjustbillno is cleared and saved.
 */
package kd.pmc.pmpd.opplugin.budget;

import kd.bd.mpdm.common.utils.EpmAdjustBillApiHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BudgetAdjustBillUnsubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetAdjustBillUnsubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // adjustbillno is the external bill number stored by the submit operation; budgetid is
        // needed by getEpmNumber.
        e.getFieldKeys().add("adjustbillno");
        e.getFieldKeys().add("budgetid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            String adjBillNo = bill.getString("adjustbillno");

            // A blank number means the submit operation created no external bill, as when no entry
            // was left to sync; such bills are only logged and skipped.
            if (StringUtils.isBlank(adjBillNo)) {
                LOG.info(String.format(
                        ResManager.loadKDString(
                                "缓存的全面预算调整单编号为空，无需撤销全面预算调整单, billId=%1$s",
                                "BudgetAdjustBillUnsubmitOp_0",
                                "mmc-pmpd-opplugin",
                                new Object[] {}),
                        bill.getPkValue()));
                continue;
            }

            try (TXHandle tx = TX.requiresNew()) {
                try {
                    String modelNumber = getEpmNumber(bill);
                    String status = EpmAdjustBillApiHelper.queryBillStatus(modelNumber, adjBillNo);
                    // unsubmitBill runs only when the status is "B"; deleteBill runs for every
                    // status.
                    if ("B".equals(status)) {
                        EpmAdjustBillApiHelper.unsubmitBill(adjBillNo); // 撤销提交
                        LOG.info(String.format(
                                ResManager.loadKDString(
                                        "撤销全面预算调整单成功, 调整单编号=%1$s。",
                                        "BudgetAdjustBillUnsubmitOp_1",
                                        "mmc-pmpd-opplugin",
                                        new Object[] {}),
                                adjBillNo));
                    }
                    EpmAdjustBillApiHelper.deleteBill(adjBillNo); // 删除
                    LOG.info(String.format(ResManager.loadKDString(
                            "删除全面预算调整单成功, 调整单编号=%1$s。",
                            "BudgetAdjustBillUnsubmitOp_2",
                            "mmc-pmpd-opplugin",
                            new Object[] {}),
                            adjBillNo));
                } catch (Exception ex) {
                    // On rollback and rethrow the clearing below never runs, so the bill keeps its
                    // adjustbillno.
                    tx.markRollback();
                    LOG.error(
                            String.format(
                                    ResManager.loadKDString(
                                            "撤销/删除全面预算调整单失败, 调整单编号=%1$s。",
                                            "BudgetAdjustBillUnsubmitOp_3",
                                            "mmc-pmpd-opplugin",
                                            new Object[] {}),
                                    adjBillNo),
                            ex);
                    throw ex;
                }
            }

            // Cleared only after the external bill was deleted, and saved with a separate update
            // because this runs after the operation transaction.
            bill.set("adjustbillno", null);
            SaveServiceHelper.update(new DynamicObject[] {bill});
        }
    }

    /**
     * 从xBill取报告EPM标准编号
     */
    private String getEpmNumber(DynamicObject xBill) {
        // budgetid points to the pmpd_budgetbill whose reportepmnumber is passed as the model
        // number to the status query.
        Long originId = xBill.getLong("budgetid");
        DynamicObject origin = QueryServiceHelper.queryOne("pmpd_budgetbill", "reportepmnumber",
                new QFilter[]{new QFilter("id", "=", originId)});
        if (origin == null) {
            // A missing origin bill throws inside the caller's try block, so it leads to rollback,
            // an error log and a rethrow like any other failure.
            throw new KDBizException("NOT FOUND ORIGIN BUDGET BILL。");
        }
        return origin.getString("reportepmnumber");
    }
}
