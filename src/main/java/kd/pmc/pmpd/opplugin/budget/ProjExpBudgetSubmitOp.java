/*
 * Registers ProjExpBudgetSubmitValidator on this operation so its duplicate-row check runs when
 * the operation validates.
 */
package kd.pmc.pmpd.opplugin.budget;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ProjExpBudgetSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjExpBudgetSubmitValidator());
    }
}
