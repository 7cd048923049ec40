/*
 * On audit, gathers each project's team members whose status equals ProjectTeamEnum.ADD and passes
 * them to ProjectTeamUtils.copyToEnterpriseHmResPo, which returns objects to save. Each member
 * becomes a map of project id, team entry id, role id, member id and join date, grouped by project
 * id. All member ids across the batch go into one shared set. The returned objects are then saved
 * in groups.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.util.ProjectTeamUtils;

public class ProjectTeamAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the team entries, their member sub-entries and the member fields read below.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("subentryentity");
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("enterprisehmresposys");
        e.getFieldKeys().add("addteamdata");
        e.getFieldKeys().add("memberstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //Map   key 项目id value 成员详情
        Map<Long, List<Map<String, Object>>> productMap = new HashMap<>(16);
        Set<Long> userSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            // Every project gets a list, even an empty one, so productMap is non-empty whenever
            // any entity is passed.
            List<Map<String, Object>> productTeamDetailsList = new ArrayList<>(16);
            Long id = dynamicObject.getLong("id");
            //项目组成员
            DynamicObjectCollection teamDynamicObjectColl = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject teamObj : teamDynamicObjectColl) {
                DynamicObjectCollection teamUserRowsObjs = teamObj.getDynamicObjectCollection("subentryentity");
                for (DynamicObject teamUserRow : teamUserRowsObjs) {
                    // Only members marked as added are copied; rows with any other status are
                    // skipped.
                    if (ProjectTeamEnum.ADD.getValue().equals(teamUserRow.getString("memberstatus"))) {
                        //项目成员明细
                        Map<String, Object> UsersDetailsMap = new HashMap<>(4);
                        // Keys follow the property paths of the entity: project id, team entry id,
                        // role id, member id and join date.
                        UsersDetailsMap.put("id", id);
                        UsersDetailsMap.put("entryentity.id", teamObj.getLong("id"));
                        UsersDetailsMap.put("role", teamUserRow.getString("role.id"));
                        UsersDetailsMap.put("enterprisehmresposys", teamUserRow.getLong("enterprisehmresposys.id"));
                        UsersDetailsMap.put("addteamdata", teamUserRow.getDate("addteamdata"));
                        productTeamDetailsList.add(UsersDetailsMap);
                        // A set, so a member on two projects is recorded once.
                        userSet.add(teamUserRow.getLong("enterprisehmresposys.id"));
                    }
                }
            }
            productMap.put(id, productTeamDetailsList);
        }
        if (!productMap.isEmpty()) {

            List<DynamicObject> updateDynObjs = ProjectTeamUtils.copyToEnterpriseHmResPo(productMap, userSet);
                if(!updateDynObjs.isEmpty()) {
                    // 按每批最多 5000 条分批保存
                    int averageNum = updateDynObjs.size() % 5000 == 0 ? (updateDynObjs.size() / 5000) : (updateDynObjs.size() / 5000) + 1;
                    // averageNum is the ceiling of size divided by 5000. For example, 12000
                    // objects give 2 with remainder 2000, so 3 groups, while 10000 give exactly 2.
                    // averageAssign splits the list into that many groups.
                    List<List<DynamicObject>> averagelist = ProjectTeamUtils.averageAssign(updateDynObjs, averageNum);
                    for (List<DynamicObject> list : averagelist) {
                        // Each group is saved in its own call.
                        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                    }
                }
        }
    }
}
