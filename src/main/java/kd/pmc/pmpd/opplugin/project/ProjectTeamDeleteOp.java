/*
 * Before the delete transaction, stores each deleted team's billno and project id as operation
 * option variables, where later steps of the same operation can read them.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class ProjectTeamDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("pmpdproject.id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Each entity overwrites the same two variables, so when several are selected only the
        // last one's values remain.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            getOption().setVariableValue("billno", dynamicObject.getString("billno"));
            getOption().setVariableValue("projectid", dynamicObject.getString("pmpdproject.id"));
        }
    }
}
