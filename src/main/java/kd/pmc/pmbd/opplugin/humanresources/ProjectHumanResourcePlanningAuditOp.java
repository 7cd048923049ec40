/*
 * Audit operation plugin for project human-resource planning whose only job is to widen the set of
 * fields loaded for the records being audited.
 */
package kd.pmc.pmbd.opplugin.humanresources;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 项目人力资源规划-审核
 **/
public class ProjectHumanResourcePlanningAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entry keys are listed alongside their child fields (role, roleadministrators,
        // distributiondatetime) so that the nested rows arrive with the data they carry.
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("administrators");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("enterprisehmresposys");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("roleadministrators");
        e.getFieldKeys().add("distributiondatetime");
    }
}
