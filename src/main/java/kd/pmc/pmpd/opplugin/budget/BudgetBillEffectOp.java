/*
 * Runs the effect operation for project budget bills. Before loading, it asks for every field of
 * pmpd_budgetbill. After the operation's own transaction ends, it reports each bill to EPM inside
 * a separate new transaction. Only if every report succeeds does it write the EPM model number and
 * then the effective status, user and time back onto the bills, saving each time. If any report
 * throws, the new transaction is rolled back and the exception propagates, so neither write-back
 * runs and the bills keep their earlier status.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.Date;

import kd.bd.mpdm.common.utils.EpmBudgetReportHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.PreparePropertysUtils;

/**
 * 项目预算单-生效 (pmpd_budgetbill)
 * <p>
 * onPreparePropertys:
 * 预加载 pmpd_budgetbill 全部字段。
 * <p>
 * endOperationTransaction:
 * 通过 EpmBudgetReportHelper.report() 将预算数据汇报到 EPM，
 * 汇报在新的事务中执行（TX.requiresNew）。
 */
public class BudgetBillEffectOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillEffectOp.class);

    private static final String PMPD_PARAM_BILLNO     = "pmpd_budget_param";
    private static final String PARAM_BUDGET_REPORT   = "project.budget.report";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every property of pmpd_budgetbill to the load list. The bills handed to the later
        // steps therefore carry all their fields, not only the ones the operation names.
        PreparePropertysUtils.addEntityAllProperties(e.getFieldKeys(), "pmpd_budgetbill");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Reporting happens only after the operation's own transaction has finished, so the new
        // transaction opened next is independent of it.
        super.endOperationTransaction(e);

        // ===== TX.requiresNew 包裹汇报逻辑，异常则标记回滚 =====
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // All bills are reported in the same new transaction. A failure on a later bill
                // therefore also rolls back that transaction's work for the bills reported before
                // it.
                for (DynamicObject dataEntity : e.getDataEntities()) {
                    // 调用 EpmBudgetReportHelper.report() 汇报预算数据到 EPM
                    EpmBudgetReportHelper.report(dataEntity);
                }
            } catch (Exception exception) {
                // Marking rollback before the rethrow makes closing the handle undo the
                // transaction instead of committing it. The rethrow then stops the status and
                // model-number updates below from running.
                txHandle.markRollback();
                throw exception;
            }
        }

        // ===== 成功汇报后，缓存并记录实际汇报的预算模型编码到单据头 =====
        cacheEpmNumber(e.getDataEntities());

        // ===== 更新项目预算单状态为「已生效」 =====
        updateEffectStatus(e.getDataEntities());
    }

    /**
     * 更新项目预算单状态为「已生效」，记录生效人和生效时间
     * <p>
     * 在单据数据实体上设置字段值：
     * - effectstatus = EFFECTIVE（生效状态）
     * - effector = 当前用户 ID（生效人）
     * - effectdate = 当前日期（生效时间）
     */
    private void updateEffectStatus(DynamicObject[] dataEntities) {
        // A null or empty batch returns without saving anything.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The user and time are read once, so every bill in one batch gets the same effector and
        // the same effect date.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // 设置生效状态为「已生效」
            dataEntity.set("effectstatus", "EFFECTIVE");
            // 记录生效人
            dataEntity.set("effector", currUserId);
            // 记录生效时间
            dataEntity.set("effectdate", currDate);
        }
        // 使用 SaveServiceHelper 保存修改后的单据数据
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 缓存 EPM 汇报时使用的预算模型编码到单据头
     * <p>
     * 逻辑：
     * 1. 按单据实体名加载预算关联配置
     * 2. 从配置的 epm 中获取 shownumber 作为模型编码
     * 3. 保存到单据的 reportepmnumber 字段
     */
    private void cacheEpmNumber(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // 用第一单加载配置来获取模型编码
        DynamicObject config = EpmBudgetReportHelper.loadRelConfig(bills[0].getDataEntityType().getName());
        // The configuration is looked up from the first bill's entity type and applied to all
        // bills. All bills in this operation are pmpd_budgetbill, so they share one model number.
        DynamicObject epmObj = config.getDynamicObject("epm");
        String modelNumber = epmObj.getString("shownumber");

        for (DynamicObject bill : bills) {
            // 记录汇报时使用的预算模型编码
            bill.set("reportepmnumber", modelNumber);
        }
        // This save is separate from the one in updateEffectStatus. The model number is written
        // even if the later status save fails.
        SaveServiceHelper.save(bills);
    }
}
