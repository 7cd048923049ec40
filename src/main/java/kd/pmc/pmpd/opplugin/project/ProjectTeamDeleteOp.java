/*
 * Before the delete transaction, stores the deleted teams' billnos and project ids as operation
 * option variables, comma-separated in bill order, where later steps of the same operation can
 * read them.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.StringJoiner;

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
        // Every selected team's values are kept, joined with commas.
        StringJoiner billnos = new StringJoiner(",");
        StringJoiner projectids = new StringJoiner(",");
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            billnos.add(dynamicObject.getString("billno"));
            projectids.add(dynamicObject.getString("pmpdproject.id"));
        }
        getOption().setVariableValue("billno", billnos.toString());
        getOption().setVariableValue("projectid", projectids.toString());
    }
}
