/*
 * Submit operation plug-in for project budget bills, mirroring the save plug-in. It adds the WBS
 * entry id and the scope budget type to the loaded fields and registers the amount-overflow
 * validator under "submit". Before the submit transaction it strips every scope row that has no
 * budget type. Because this cleanup runs first, rows the user left blank never reach the
 * transaction and are dropped silently rather than reported.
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
 * 项目预算单提交操作插件。
 * <p>
 * 职责：
 * 1. 加载 wbsentryentity.id 与 scopeentryentity.scopebudgeteneityid 字段。
 * 2. 添加金额超限校验器。
 * 3. 在 BeforeExecuteOperationTransaction 阶段自动删除 budgetType 为空的 scopeentryentity 空白行。
 *    这些空白行是用户点"新增行"后未选择预算类型而残留的，不应阻断提交，直接在操作前清理即可。
 */
public class BudgetBillSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(BudgetBillSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("wbsentryentity.id");
        // 显式加载 scopeentryentity.scopebudgeteneityid，供删除空行逻辑判断使用
        fieldKeys.add("scopeentryentity.scopebudgeteneityid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // "submit" tells the shared overflow validator it is running for submit, matching the
        // "save" passed by the save plug-in.
        e.addValidator(new BudgetBillAmtOverflowValidator("submit"));
    }

    /**
     * 提交前自动删除 budgetType 为空的范围行。
     * <p>
     * 用户在预算单界面点击"新增行"后若未选择预算类型直接提交，该空行会残留在 scopeentryentity 中。
     * 这类行直接在此删除，不向用户报错。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Each bill is cleaned on its own; a bill with no scope rows is returned from early and
        // left unchanged.
        for (DynamicObject bill : e.getDataEntities()) {
            removeEmptyBudgetTypeScopeRows(bill);
        }
    }

    private void removeEmptyBudgetTypeScopeRows(DynamicObject bill) {
        DynamicObjectCollection scopeEntries = bill.getDynamicObjectCollection("scopeentryentity");
        if (scopeEntries == null || scopeEntries.isEmpty()) {
            return;
        }
        // 先收集待删除下标，再从尾部向头部 remove，避免下标左移
        List<Integer> removeIndexes = new ArrayList<>();
        for (int i = 0; i < scopeEntries.size(); i++) {
            DynamicObject row = scopeEntries.get(i);
            DynamicObject budgetTypeObj = row.getDynamicObject("scopebudgeteneityid");
            // Uses the same emptiness test as the save plug-in: either a missing type object or a
            // type whose primary key is null.
            if (budgetTypeObj == null || budgetTypeObj.getPkValue() == null) {
                removeIndexes.add(i);
            }
        }
        if (!removeIndexes.isEmpty()) {
            // Logged once per bill, with the number of rows removed and the bill's key.
            LOG.info("BudgetBillSubmitOp: removing {} scope rows with empty budget type, billId={}",
                    removeIndexes.size(), bill.getPkValue());
            // 倒序移除：从尾部开始删除，前部下标不受影响
            for (int i = removeIndexes.size() - 1; i >= 0; i--) {
                // The int cast makes this remove-by-index; the boxed Integer would instead resolve
                // to remove(Object).
                scopeEntries.remove((int) removeIndexes.get(i));
            }
        }
    }
}
