/*
 * Operation plugin that adds MaterialBudgetSubmitValidator during validator setup, so duplicate
 * material rows are checked when this operation runs.
 */
package kd.pmc.pmpd.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class MaterialBudgetSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MaterialBudgetSubmitValidator());
    }
}
