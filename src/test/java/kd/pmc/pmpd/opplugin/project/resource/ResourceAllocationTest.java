/*
 * Tests resource allocation on team.json, whose allocation table holds three bills before any
 * test. resourceapply on a project team creates one allocation bill for each resource manager.
 * writeback puts the allocated persons back into the team as its members. dateok checks the date
 * range, and two workflow classes return the handlers.
 */
package kd.pmc.pmpd.opplugin.project.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;
import stub.Json;
import stub.Store;
import stub.Workflow;

class ResourceAllocationTest {

    private static final String ALLOCATION = "pmpd_resourceallocation";
    /**
     * Package prefix of the workflow classes; the simple class name is added to it to form the
     * name passed to Workflow.calcUserIds.
     */
    private static final String FLOW = "kd.pmc.pmpd.opplugin.project.resource.allocation.WorkFlow.";

    @BeforeEach
    void load() throws Exception {
        TestStore.load("team.json");
    }

    @Test
    void resourceApplyCreatesOneAllocationBillPerResourceManager() {
        // Team 3001's second team row has no resource manager and is reported, yet two allocation
        // bills are still created.
        OperationResult result = TestStore.run("resourceapply", "pmpd_projectteam", 3001L, 3003L);
        assertEquals("请填写“团队信息”第2行“资源经理”。", result.getMessage());
        // The bills added by this run are the ones after the three fixture bills.
        List<Map<String, Object>> created = Store.table(ALLOCATION).subList(3, Store.table(ALLOCATION).size());
        assertEquals(2, created.size());
        // The second new bill is for team 3003 with manager 3 and status A, and its entry refers
        // to that team's row by name.
        DynamicObject bill = TestStore.get(ALLOCATION, created.get(1).get("id"));
        assertEquals(3003L, bill.getLong("sourcebillid"));
        assertEquals(3L, bill.getLong("resourcemanager.id"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("运维组", bill.getDynamicObjectCollection("entryentity").get(0).getString("pmpdprojectteamf7.teamname"));
    }

    @Test
    void writeBackReplacesTheTeamMembersWithTheAllocatedPersons() {
        // 6002 is refused because its team has no persons, while 6001 writes back.
        OperationResult result = TestStore.run("writeback", ALLOCATION, 6001L, 6002L);
        assertEquals("“空组”人员不允许为空。", result.getMessage());
        DynamicObjectCollection teams = TestStore.get("pmpd_projectteam", 3001L).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection members = teams.get(0).getDynamicObjectCollection("subentryentity");
        // The first team now holds persons 3 and 4, and the second of them gets allocation
        // sub-entry 713 and its dates.
        assertEquals(Arrays.asList(3L, 4L), members.stream().map(m -> m.getLong("enterprisehmresposys.id")).collect(Collectors.toList()));
        assertEquals(713L, members.get(1).getLong("resourceallocsubentryid"));
        assertEquals(Json.parseDate("2026-08-01"), members.get(1).getDate("addteamdata"));
        assertEquals(Json.parseDate("2026-12-31"), members.get(1).getDate("leaveteamdata"));
        // The second team's member 321 is left in place.
        assertEquals(321L, teams.get(1).getDynamicObjectCollection("subentryentity").get(0).getLong("id"));
        DynamicObjectCollection allotted = TestStore.get(ALLOCATION, 6001L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity");
        // Each allotted person is linked to the id of its team member row. The middle person has
        // no member row, so its link stays 0.
        assertEquals(members.get(0).getLong("id"), allotted.get(0).getLong("teampersonentryid"));
        assertEquals(0L, allotted.get(1).getLong("teampersonentryid"));
        assertEquals(members.get(1).getLong("id"), allotted.get(2).getLong("teampersonentryid"));
    }

    @Test
    void dateCheckRequiresBothDatesInOrder() {
        // Three bills give three messages: no start date, no end date, and a start date that is
        // not before the end date.
        assertEquals("开始日期不能为空。\n结束日期不能为空。\n开始日期必须小于结束日期。",
                TestStore.run("dateok", ALLOCATION, 6001L, 6002L, 6003L).getMessage());
    }

    @Test
    void workflowHandlersAreTheCreatorAndTheResourceManager() throws Exception {
        // For allocation ZY-002, the save workflow returns the creator, user 2, and the submit
        // workflow returns the resource manager, user 3.
        assertEquals(Arrays.asList(2L), Workflow.calcUserIds(FLOW + "ResourceAllotSaveWorkFlow", ALLOCATION, "ZY-002"));
        assertEquals(Arrays.asList(3L), Workflow.calcUserIds(FLOW + "ResourceAllotSubmitWorkFlow", ALLOCATION, "ZY-002"));
    }
}
