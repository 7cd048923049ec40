/*
 * Blocks the write-back when a team entry named on an allocation bill would be left without
 * people. validate gathers the source project team IDs of all bills and loads their team
 * information once through ProjectResourceAllocationHelper. It then checks each bill's entries
 * against that data. An entry fails only when it has no allocation sub-entries and its team entry
 * holds no existing person with a non-zero user ID.
 */
package kd.pmc.pmpd.opplugin.project.resource.allocation.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper;

public class ProjectResourceAllocationWriteBackProjectTeamOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        Set<Long> sourceBillIds = new HashSet(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            sourceBillIds.add(dataEntity.getLong("sourcebillid"));
        }
        // A single query covers all bills instead of one lookup per bill, and every
        // checkResourceAllot call shares its result.
        ProjectResourceAllocationHelper helper = new ProjectResourceAllocationHelper();
        List<Map<String, Object>> teamInfoByTeamId = helper.queryProjectTeamInfoByTeamId(sourceBillIds);
        for (ExtendedDataEntity entity : entities) {
            checkResourceAllot(entity, teamInfoByTeamId);
        }

    }

    private void checkResourceAllot(ExtendedDataEntity entity, List<Map<String, Object>> teamInfoByTeamId) {
        DynamicObject bill = entity.getDataEntity();
        Long projectTeamId = bill.getLong("sourcebillid");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        ProjectResourceAllocationHelper helper = new ProjectResourceAllocationHelper();
        DynamicObject pmpdprojectteamf7;
        for (DynamicObject entry : entrys) {
            pmpdprojectteamf7 = entry.getDynamicObject("pmpdprojectteamf7");
            // Entries with no chosen team entry are skipped and raise no error.
            if (pmpdprojectteamf7 == null) {
                continue;
            }
            Long pmpdprojectteamf7Id = pmpdprojectteamf7.getLong("id");
            // 获取原先团队的人员
            List<Map<String, Object>> matchEntryList = helper.getTeamSubEntryList(projectTeamId, pmpdprojectteamf7Id, teamInfoByTeamId);
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            // 原先团队中已有的人员
            Set<Long> userIdSet = new HashSet(16);
            for (Map<String, Object> map : matchEntryList) {
                Long userId = (Long) map.get("enterprisehmresposys");
                // A zero user ID counts as an empty person slot, not as an existing member.
                if (!userId.equals(0L)) {
                    userIdSet.add(userId);
                }
            }

            // Example: a team entry whose only row has user 0, paired with an allocation entry
            // that has no sub-entries, gives an error naming the team. One real member or one
            // sub-entry is enough to pass.
            if (CollectionUtils.isEmpty(subEntrys) && CollectionUtils.isEmpty(userIdSet)) {
                String info = String.format(ResManager.loadKDString("“%1$s”人员不允许为空。",
                        "ProjectResourceAllocationWriteBackProjectTeamOpValidator_0", "mmc-pmpd-opplugin", new Object[0]),
                        pmpdprojectteamf7.getString("teamname"));
                addErrorMessage(entity, info);
            }
        }
    }
}
