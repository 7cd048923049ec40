/*
 * Save operation plug-in for budget bills. It loads the scope rows' budget type, registers the
 * amount-overflow validator for save, and removes scope rows without a budget type from each bill
 * before the save transaction. As a result, only rows with a selected type reach the transaction.
 */
package kd.pmc.pmpd.opplugin.budget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算单保存操作插件。
 */
public class BudgetBillSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 显式加载 scopeentryentity.scopebudgeteneityid，供删除空行逻辑判断使用
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("scopeentryentity.scopebudgeteneityid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The string passed in tells the shared validator which operation it runs under; the
        // submit plug-in passes "submit".
        e.addValidator(new BudgetBillAmtOverflowValidator("save"));
    }

    /**
     * 与 BudgetBillSubmitOp.beforeExecuteOperationTransaction 保持对称的清理逻辑。
     * <p>
     * 保存前去掉仍未选择预算类型的内部预算范围空行。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Every bill in the operation is cleaned before the transaction starts.
        for (DynamicObject bill : e.getDataEntities()) {
            removeEmptyBudgetTypeScopeRows(bill);
        }
    }

    private void removeEmptyBudgetTypeScopeRows(DynamicObject bill) {
        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            return;
        }
        // 先收集下标，再倒序 remove，避免索引偏移
        List<Integer> removeIndexes = new ArrayList<>();
        for (int i = 0; i < scopeEntries.size(); i++) {
            DynamicObject row = scopeEntries.get(i);
            DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
            // A row counts as empty when it has no type object, or when its type object has no
            // primary key.
            if (budgetTypeObj == null || budgetTypeObj.getPkValue() == null) {
                removeIndexes.add(i);
            }
        }
        if (!removeIndexes.isEmpty()) {
            LOG.info("BudgetBillSaveOp: removing {} scope rows with empty budget type, billId={}",
                    removeIndexes.size(), bill.getPkValue());
            // Example: for indexes [1, 3], row 3 is removed first and then row 1. Removing row 1
            // first would shift the old row 3 to index 2, so the wrong row would be deleted.
            for (int i = removeIndexes.size() - 1; i >= 0; i--) {
                // The cast to int selects remove-by-index. Passing the Integer itself would call
                // remove(Object) instead.
                scopeEntries.remove((int) removeIndexes.get(i));
            }
        }
    }
}
