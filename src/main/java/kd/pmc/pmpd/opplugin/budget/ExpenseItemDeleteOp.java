/*
 * Registers ExpenseItemDeleteValidator on this operation, so expense items still referenced
 * elsewhere are rejected before deletion.
 */
package kd.pmc.pmpd.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 费用项删除插件
 *
 */
public class ExpenseItemDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpenseItemDeleteValidator());
    }
}
