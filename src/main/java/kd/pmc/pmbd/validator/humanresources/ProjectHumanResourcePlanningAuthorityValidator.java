/*
 * Rejects each record when the current user is neither its creator nor one of its administrators,
 * as judged by ProjectHumanResourcePlanningUtil.isAuthority. validate walks every data entity,
 * reads both fields and passes them to isAuthority. That method adds an error message to the
 * entity only when neither check passes. Records are checked independently, so one failure does
 * not stop the rest.
 */
package kd.pmc.pmbd.validator.humanresources;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmc.pmbd.common.util.ProjectHumanResourcePlanningUtil;

/**
 * 项目人力资源规划-权限校验
 */
public class ProjectHumanResourcePlanningAuthorityValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject dyncObj = extend.getDataEntity();
            DynamicObject creator = dyncObj.getDynamicObject("creator");
            DynamicObjectCollection administrators = dyncObj.getDynamicObjectCollection("administrators");
            isAuthority(extend, creator, administrators);
        }
    }

    private void isAuthority(ExtendedDataEntity extend, DynamicObject creator, DynamicObjectCollection administrators) {
        String userId = RequestContext.get().getUserId();
        // Both checks must fail before an error is raised, so matching either the creator or the
        // administrators is enough.
        if (!ProjectHumanResourcePlanningUtil.isAuthority(userId, creator) && !ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators)) {
            StringBuilder errorMsg = new StringBuilder();
            // %1$s takes the current user's display name and %2$s the running operation's name, so
            // one text serves whichever operation uses this validator.
            errorMsg.append(String.format(ResManager.loadKDString("用户“%1$s”不是负责人，不允许“%2$s”。", "ProjectHumanResourcePlanningAuthorityValidator_0", "mmc-pmpd-opplugin", new Object[0]), RequestContext.get().getUserName(), this.getOperationName()));
            addErrorMessage(extend, errorMsg.toString());
        }
    }
}
