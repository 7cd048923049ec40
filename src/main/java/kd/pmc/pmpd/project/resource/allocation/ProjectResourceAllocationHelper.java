/*
 * Builds resource-allocation bills from project teams and reads team-member details as flat maps.
 * The push method groups each team's entries by resource manager and creates one new bill per
 * manager. All bills are stored in a single save. The query method flattens team, entry and member
 * rows into maps, which getTeamSubEntryList then filters by team and entry id.
 */
package kd.pmc.pmpd.project.resource.allocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目资源分配工具。
 */
public class ProjectResourceAllocationHelper {

    /**
     * Entity number of the allocation bills that the push creates.
     */
    private static final String ALLOCATION = "pmpd_resourceallocation";

    /**
     * 项目团队发起资源申请：每个团队按团队信息中的资源经理各生成一张资源分配单，分录为该经理负责的团队信息行。
     *
     * @return success 与生成的单据编号 billnos
     */
    public Map<String, Object> projectTeamPushProjectResourceAllocation(Set<Long> teamIds) {
        DynamicObject[] teams = BusinessDataServiceHelper.load(teamIds.toArray(),
                EntityMetadataCache.getDataEntityType("pmpd_projectteam"));
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject team : teams) {
            // LinkedHashMap keeps managers in first-seen order, which fixes the bill order.
            // Example: entry E1 with managers M1 and M2, plus E2 with M1, give two bills: M1 with
            // E1 and E2, and M2 with E1.
            Map<Object, List<DynamicObject>> entriesByManager = new LinkedHashMap<>();
            for (DynamicObject teamEntry : team.getDynamicObjectCollection("entryentity")) {
                // An entry is listed under each of its managers, so an entry with no manager ends
                // up on no bill.
                for (DynamicObject manager : teamEntry.getDynamicObjectCollection("resourceremark")) {
                    entriesByManager.computeIfAbsent(manager.get("fbasedataid_id"), k -> new ArrayList<>()).add(teamEntry);
                }
            }
            for (Map.Entry<Object, List<DynamicObject>> entry : entriesByManager.entrySet()) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ALLOCATION);
                // The generated id is also used as the bill-number suffix, so billno is "ZYFP"
                // followed by the id.
                long id = ID.genLongId();
                bill.set("id", id);
                bill.set("billno", "ZYFP" + id);
                // New bills start in status A, with the team as source and the current user as
                // creator.
                bill.set("billstatus", "A");
                bill.set("sourcebillid", team.getPkValue());
                bill.set("resourcemanager", entry.getKey());
                bill.set("creator", RequestContext.get().getCurrUserId());
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject teamEntry : entry.getValue()) {
                    // Each allocation row references its team entry by primary key.
                    rows.addNew().set("pmpdprojectteamf7", teamEntry.getPkValue());
                }
                bills.add(bill);
            }
        }
        // Bills from all teams are saved in one call after the loops.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>(2);
        // success is set to true whatever was built; billnos follow creation order.
        result.put("success", true);
        result.put("billnos", bills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList()));
        return result;
    }

    /** 为指定实体分录生成 count 个主键 */
    public List<Long> genPkValues(int count, String entity, String entry, String subEntry) {
        // count must not be negative, because it is also the list's initial capacity.
        List<Long> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(ID.genLongId());
        }
        return ids;
    }

    /** 团队成员明细：每个成员行一条（id、entryentity.id、enterprisehmresposys，空成员为 0） */
    public List<Map<String, Object>> queryProjectTeamInfoByTeamId(Set<Long> teamIds) {
        // The query returns one flat row per team, entry and member combination, so an entry with
        // several members yields several rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmpd_projectteam",
                "id,entryentity.id,entryentity.subentryentity.id,entryentity.subentryentity.enterprisehmresposys",
                new QFilter[]{new QFilter("id", "in", teamIds)});
        List<Map<String, Object>> info = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Entries without any member come back with a null member id and are skipped.
            if (row.get("entryentity.subentryentity.id") == null) {
                continue;
            }
            Map<String, Object> member = new HashMap<>(4);
            // Values are stored as Long, which getTeamSubEntryList relies on when it compares with
            // Long.equals.
            member.put("id", row.getLong("id"));
            member.put("entryentity.id", row.getLong("entryentity.id"));
            member.put("enterprisehmresposys", row.getLong("entryentity.subentryentity.enterprisehmresposys"));
            info.add(member);
        }
        return info;
    }

    /** 指定团队信息行的成员明细 */
    public List<Map<String, Object>> getTeamSubEntryList(Long teamId, Long teamEntryId, List<Map<String, Object>> info) {
        // teamId and teamEntryId must be non-null Longs; maps holding other number types will not
        // match.
        return info.stream().filter(member -> teamId.equals(member.get("id")) && teamEntryId.equals(member.get("entryentity.id")))
                .collect(Collectors.toList());
    }
}
