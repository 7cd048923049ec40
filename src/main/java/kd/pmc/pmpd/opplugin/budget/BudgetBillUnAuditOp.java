/*
 * After the unaudit transaction ends, sets every bill's budget phase to ADJUST, changes billstatus
 * from A to B only when it is A, and saves all bills in one call. Both written fields are added to
 * the loaded properties first, so they are present on the data entities.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目预算单反审核操作插件。
 * <p>
 * 反审核后预算单 budgetphase ← ADJUST，
 * billstatus ← B（仅当当前状态为 A 草稿时转换），并保存变更。
 *
 */
public class BudgetBillUnAuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 确保 billstatus 和 budgetphase 字段已加载可修改
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("budgetphase");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills there is nothing to update, and save is never called.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // billstatus A（草稿）→ B（已提交）
            String currentStatus = dataEntity.getString("billstatus");
            // Any status other than A is left as it is, while budgetphase is overwritten for every
            // bill whatever its previous value.
            if ("A".equals(currentStatus)) {
                dataEntity.set("billstatus", "B");
                LOG.info("BudgetBillUnAuditOp: update billstatus from DRAFT(A) to SUBMITTED(B), billId={}",
                        dataEntity.getPkValue());
            }
            // budgetphase 统一设为 ADJUST（调整）
            dataEntity.set("budgetphase", "ADJUST");
            LOG.info("BudgetBillUnAuditOp: set budgetphase to ADJUST, billId={}", dataEntity.getPkValue());
        }
        // 批量持久化 billstatus + budgetphase 变更
        SaveServiceHelper.save(dataEntities);
    }
}
