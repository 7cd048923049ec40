/*
 * Save operation of the team change bill. It asks for the change-type fields, teamid and id so
 * they are loaded, and registers ProjectTeamChangeSaveValidator to check the bill before it is
 * saved.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.opplugin.project.validator.ProjectTeamChangeSaveValidator;

/**
 * 团队变更界面的保存操作插件
 */
public class ProjectTeamChangeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 添加属性
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("userchangetype");
        e.getFieldKeys().add("teamid");
        e.getFieldKeys().add("id");
    }

    /**
     * 添加保存校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectTeamChangeSaveValidator());
    }
}
