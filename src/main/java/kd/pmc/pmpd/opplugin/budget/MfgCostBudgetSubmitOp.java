/*
 * Operation plugin that adds MfgCostBudgetSubmitValidator during validator setup, so duplicate
 * cost rows are checked when this operation runs.
 */
package kd.pmc.pmpd.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class MfgCostBudgetSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MfgCostBudgetSubmitValidator());
    }
}
