/*
 * Save-time check for project human-resource planning that combines a permission test with a
 * content test on the role entries. For each record, validate first runs isAuthority on the
 * creator, the administrators and the entryentity rows. It then asks
 * ProjectHumanResourcePlanningUtil.checkSubentryEntity to judge those same rows. Both checks run
 * on every record and each may add its own error, so one record can collect two messages.
 */
package kd.pmc.pmbd.validator.humanresources;

import java.util.Map;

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
public class ProjectHumanResourcePlanningSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject dyncObj = extend.getDataEntity();
            DynamicObject creator = dyncObj.getDynamicObject("creator");
            DynamicObjectCollection administrators = dyncObj.getDynamicObjectCollection("administrators");
            DynamicObjectCollection roleEntityColl = dyncObj.getDynamicObjectCollection("entryentity");
            isAuthority(extend, roleEntityColl, creator, administrators);
            // 能否保存
            Map<Boolean, String> checkResult = ProjectHumanResourcePlanningUtil.checkSubentryEntity(roleEntityColl);
            // The result is keyed by outcome, and only a non-null message stored under false is
            // reported. A null map, or one holding only a true entry, lets the record through.
            if (checkResult != null && checkResult.get(false) != null) {
                addErrorMessage(extend, checkResult.get(false));
            }
        }
    }

    private void isAuthority(ExtendedDataEntity extend,
                             DynamicObjectCollection roleEntityColl,
                             DynamicObject creator, DynamicObjectCollection administrators) {
        String userId = RequestContext.get().getUserId();
        // Unlike ProjectHumanResourcePlanningAuthorityValidator, a user who is neither creator nor
        // administrator still passes when getIsRoleAdministrators returns a non-empty result for
        // the role rows.
        if (!ProjectHumanResourcePlanningUtil.isAuthority(userId, creator)
                && !ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators) &&
                ProjectHumanResourcePlanningUtil.getIsRoleAdministrators(roleEntityColl, userId).isEmpty()) {
            //用户“%s”不是负责人，不允许保存。
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(String.format(ResManager.loadKDString("用户“%s”不是负责人，不允许保存。",
                            "ProjectHumanResourcePlanningSaveValidator_0", "mmc-pmpd-opplugin", new Object[0]),
                    RequestContext.get().getUserName()));
            addErrorMessage(extend, errorMsg.toString());
        }
    }


}
