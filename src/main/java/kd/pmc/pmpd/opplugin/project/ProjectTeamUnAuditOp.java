/*
 * Unaudit operation of the project team: loads id and registers ProjectTeamUnAuditValidator, which
 * checks the selected records before unaudit goes ahead.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.opplugin.project.validator.ProjectTeamUnAuditValidator;

public class ProjectTeamUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectTeamUnAuditValidator());
    }
}
