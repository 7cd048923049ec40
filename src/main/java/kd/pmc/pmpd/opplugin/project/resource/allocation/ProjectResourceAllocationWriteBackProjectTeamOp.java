/*
 * After the allocation operation's transaction ends, this copies each allocated person from the
 * bill's sub-entries into the person rows of the matching project team entry, then stores the new
 * row IDs back on the bill. endOperationTransaction first reserves a block of IDs through
 * getGeneratePkValues. It then walks every bill, entry and sub-entry and builds one insert record
 * per person, grouped by team entry ID. It hands that map to updateProjectTeamUsers, which
 * replaces each team entry's person rows with plain SQL. Only after that are the bills saved, so
 * the teampersonentryid values set on the sub-entries are stored.
 */
package kd.pmc.pmpd.opplugin.project.resource.allocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.project.resource.allocation.ProjectResourceAllocationHelper;

/**
 * 将资源分配的人员回写到项目团队人员子分录
 */
public class ProjectResourceAllocationWriteBackProjectTeamOp extends AbstractOperationServicePlugIn {

    /**
     * 组装参数
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field the write-back reads or sets must be loaded here, teampersonentryid
        // included; otherwise the data entities in endOperationTransaction would lack these
        // properties.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("pmpdprojectteamf7");
        e.getFieldKeys().add("mpdmmanuperson");
        e.getFieldKeys().add("teampersonentryid");
        e.getFieldKeys().add("begintime");
        e.getFieldKeys().add("endtime");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        Set<Long> projectTeamIds = new HashSet(16);
        Map<Long, List<Map<String, Object>>> userInfoMap = new HashMap(16);
        // IDs are reserved before the loop. index advances only when a person is written, so IDs
        // are taken in sub-entry order and any left over from sub-entries without a person stay
        // unused.
        List<Long> pkValues = getGeneratePkValues(entities);
        int index = 0;
        for (DynamicObject entity : entities) {
            Long projectTeamId = entity.getLong("sourcebillid");
            projectTeamIds.add(projectTeamId);
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            DynamicObject pmpdprojectteamf7;
            for (DynamicObject entry : entrys) {
                pmpdprojectteamf7 = entry.getDynamicObject("pmpdprojectteamf7");
                if (null != pmpdprojectteamf7) {
                    Long pmpdprojectteamf7Id = pmpdprojectteamf7.getLong("id");
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                    // A team entry with no sub-entries adds no key to userInfoMap, so its existing
                    // team rows are neither deleted nor replaced.
                    if (CollectionUtils.isEmpty(subEntrys)) {
                        continue;
                    }
                    // Bills or entries that point at the same team entry share one list, so all
                    // their people are inserted after a single delete of that entry's rows.
                    List<Map<String, Object>> list = userInfoMap.computeIfAbsent(pmpdprojectteamf7Id,
                            k -> new ArrayList(10));
                    for (DynamicObject subEntry : subEntrys) {
                        DynamicObject mpdmmanuperson = subEntry.getDynamicObject("mpdmmanuperson");
                        if (null != mpdmmanuperson) {
                            // Example: entries with 3 and 2 sub-entries reserve 5 IDs. If the
                            // second sub-entry has no person, the third sub-entry takes
                            // pkValues[1].
                            Long pkValue = pkValues.get(index);
                            subEntry.set("teampersonentryid", pkValue);
                            Long userId = mpdmmanuperson.getDynamicObject("user").getLong("id");
                            Date startDate = subEntry.getDate("begintime");
                            Date endDate = subEntry.getDate("endtime");
                            Map<String, Object> temp = new HashMap(16);
                            temp.put("userId", userId);
                            temp.put("startDate", startDate);
                            temp.put("endDate", endDate);
                            temp.put("pkValue", pkValue);
                            // allotSubEntryId links the inserted team row back to this allocation
                            // sub-entry.
                            temp.put("allotSubEntryId", subEntry.getPkValue());
                            list.add(temp);
                            index++;
                        }
                    }

                }

            }

        }
        // The bills are saved after the SQL write, so the teampersonentryid values assigned above
        // are stored with them.
        updateProjectTeamUsers(projectTeamIds, userInfoMap);
        // 保存回写的团队人员分录ID
        SaveServiceHelper.update(entities);
    }

    /**
     * Counts every sub-entry across all bills, including those without a person, so the reserved
     * list is never shorter than the number of IDs endOperationTransaction takes. The IDs are
     * requested for the subentryentity of pmpd_projectteam.
     */
    private List<Long> getGeneratePkValues(DynamicObject[] entities) {
        int size = 0;
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                size = size + subEntrys.size();
            }
        }
        ProjectResourceAllocationHelper helper = new ProjectResourceAllocationHelper();
        return helper.genPkValues(size, "pmpd_projectteam", "entryentity", "subentryentity");
    }

    private void updateProjectTeamUsers(Set<Long> projectTeamIds, Map<Long, List<Map<String, Object>>> userInfoMap) {
        // Returns without touching the database when no bill was processed or no team entry had
        // sub-entries.
        if (CollectionUtils.isEmpty(projectTeamIds) || userInfoMap.isEmpty()) {
            return;
        }
        List<Object[]> insertParamList = new ArrayList<>(10);
        List<Object[]> deleteParamList = new ArrayList<>(10);

        DBRoute pmcDBRoute = new DBRoute("pmc");

        for (Map.Entry<Long, List<Map<String, Object>>> entry : userInfoMap.entrySet()) {
            Long pmpdprojectteamf7Id = entry.getKey();
            // One delete per team entry ID wipes that entry's current person rows. A key whose
            // list is empty is still deleted and gets no insert.
            Object[] deleteParams = new Object[]{pmpdprojectteamf7Id};
            deleteParamList.add(deleteParams);
            List<Map<String, Object>> list = entry.getValue();
            for (Map<String, Object> map : list) {
                // The parameter order must match the insert columns: team entry ID, allocation
                // sub-entry ID, user, add and leave dates, then the reserved detail ID.
                Object[] params = new Object[]{
                        pmpdprojectteamf7Id,
                        map.get("allotSubEntryId"),
                        map.get("userId"),
                        map.get("startDate"),
                        map.get("endDate"),
                        map.get("pkValue")};
                insertParamList.add(params);
            }
        }

        // Deletes run before inserts, so the freshly inserted rows are not removed.
        if (!CollectionUtils.isEmpty(deleteParamList)) {
            String deleteSql = "delete from t_pmpd_projectteam_pe where FEntryID=?";
            DB.executeBatch(pmcDBRoute, deleteSql, deleteParamList);
        }

        if (!CollectionUtils.isEmpty(insertParamList)) {
            String insertSql = "insert into t_pmpd_projectteam_pe(fentryid,fresourceallocsubentryid,fenterprisehmresposys," +
                    "faddteamdata,fleaveteamdata,FDetailID)" +
                    "values(?,?,?,?,?,?)";
            DB.executeBatch(pmcDBRoute, insertSql, insertParamList);
        }
    }
}
