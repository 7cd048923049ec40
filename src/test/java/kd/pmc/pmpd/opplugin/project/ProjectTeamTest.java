/*
 * Tests project team operations on team.json. Audit copies added members into their
 * pmpd_enterprisehmrespo records, and an unaudited change bill blocks both unaudit and change
 * saves. Delete reports team numbers and projects through option variables. Auditing a change bill
 * applies its team and member changes to the team and writes a change log bill. The permission
 * control scheme tests also use this fixture.
 */
package kd.pmc.pmpd.opplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmc.pmpd.TestStore;
import stub.Json;
import stub.Store;

class ProjectTeamTest {

    private static final String TEAM = "pmpd_projectteam";
    private static final String CHANGE = "pmpd_projectteam_change";

    @BeforeEach
    void load() throws Exception {
        TestStore.load("team.json");
    }

    @Test
    void auditCopiesAddedMembersIntoTheirPoolRecords() {
        assertTrue(TestStore.run("audit", TEAM, 3001L).isSuccess());
        // Record 3901 gets one row for team entry 31 of team 3001 and 3902 gets none. 3903's
        // single row is updated with role 601 and the join date.
        DynamicObjectCollection added = TestStore.get("pmpd_enterprisehmrespo", 3901L).getDynamicObjectCollection("entryentity");
        assertEquals(1, added.size());
        assertEquals(31L, added.get(0).getLong("teamentryid"));
        assertEquals(3001L, added.get(0).getLong("projectteam.id"));
        assertTrue(TestStore.get("pmpd_enterprisehmrespo", 3902L).getDynamicObjectCollection("entryentity").isEmpty());
        DynamicObjectCollection updated = TestStore.get("pmpd_enterprisehmrespo", 3903L).getDynamicObjectCollection("entryentity");
        assertEquals(1, updated.size());
        assertEquals(601L, updated.get(0).getLong("role.id"));
        assertEquals(Json.parseDate("2026-02-01"), updated.get(0).getDate("addteamdata"));
    }

    @Test
    void unauditIsRejectedWhileAChangeBillOfTheTeamIsNotAudited() {
        // Team 3002 has an unaudited change bill. Once change bills 3103 and 3105 are set to C and
        // stored, team 3003 can be unaudited, and its status returns to A.
        assertEquals("存在未审核的项目团队变更单，不允许进行反审核。", TestStore.run("unaudit", TEAM, 3002L).getMessage());
        for (long change : new long[]{3103L, 3105L}) {
            DynamicObject bill = TestStore.get(CHANGE, change);
            bill.set("billstatus", "C");
            Store.put(CHANGE, bill.toRecord());
        }
        assertTrue(TestStore.run("unaudit", TEAM, 3003L).isSuccess());
        assertEquals("A", TestStore.get(TEAM, 3003L).getString("billstatus"));
    }

    @Test
    void deleteRemovesTheTeamAndSetsItsNumberAndProjectAsOptionVariables() {
        OperateOption option = OperateOption.create();
        // executeOperate is called directly rather than through TestStore, so the same
        // OperateOption can be read afterwards.
        assertTrue(OperationServiceHelper.executeOperate("delete", TEAM, new Object[]{3002L, 3003L}, option).isSuccess());
        assertNull(TestStore.get(TEAM, 3003L));
        // Each variable joins the values of the deleted bills with commas in the order given; both
        // teams belong to project 200.
        assertEquals("PT-002,PT-003", option.getVariableValue("billno"));
        assertEquals("200,200", option.getVariableValue("projectid"));
    }

    @Test
    void changeSaveValidatorChecksRemainingTeamsMembersAndPendingChanges() {
        // The messages come per bill in order: first the empty members of row 1 and the pending
        // change of team PT-001, then the empty team list and the pending change of team PT-003.
        OperationResult result = TestStore.run("save", CHANGE, 3104L, 3105L);
        assertEquals("变更后第1行团队信息下的成员信息不能为空。\n项目团队PT-001 已存在未审核的项目团队变更。\n"
                + "变更后团队信息不能为空。\n项目团队PT-003 已存在未审核的项目团队变更。", result.getMessage());
    }

    @Test
    void changeAuditAppliesTheChangesAndLogsThem() {
        // Auditing change 3102 rewrites team 3001. Its first team is renamed and gets two
        // administrators and three members, and a new team is added with seq 2.
        assertTrue(TestStore.run("audit", CHANGE, 3102L).isSuccess());
        DynamicObjectCollection teams = TestStore.get(TEAM, 3001L).getDynamicObjectCollection("entryentity");
        assertEquals(2, teams.size());
        assertEquals("研发一组", teams.get(0).getString("teamname"));
        assertEquals(2, teams.get(0).getDynamicObjectCollection("teamadministratorssys").size());
        DynamicObjectCollection members = teams.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(3, members.size());
        assertEquals(1L, members.get(0).getLong("enterprisehmresposys.id"));
        // The first team's member list starts with member 1 and ends with member 2, and the
        // removed member keeps its row in between, as the next test checks.
        assertEquals(2L, members.get(2).getLong("enterprisehmresposys.id"));
        assertEquals("新组", teams.get(1).getString("teamname"));
        assertEquals(2, teams.get(1).getInt("seq"));
        // The log bill carries the change bill's number BG-002 and four rows with seq up to 4. The
        // first row has datatype 1 and the team's name from before the change.
        Map<String, Object> log = Store.table("pmpd_proteam_changelog").get(0);
        DynamicObject logBill = TestStore.get("pmpd_proteam_changelog", log.get("id"));
        assertEquals("BG-002", logBill.getString("billno"));
        DynamicObjectCollection logRows = logBill.getDynamicObjectCollection("entryentity");
        assertEquals(4, logRows.size());
        assertEquals("1", logRows.get(0).getString("datatype"));
        assertEquals("研发组", logRows.get(0).getString("teamname"));
        assertEquals(4, logRows.get(3).getInt("seq"));
    }

    @Test
    void removedMemberKeepsItsRowWithStatusAndLeaveDate() {
        TestStore.run("audit", CHANGE, 3102L);
        // Removed member 312 is not deleted: it keeps its row with memberstatus B and the leave
        // date from the change.
        DynamicObject removed = TestStore.get(TEAM, 3001L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(1);
        assertEquals(312L, removed.getLong("id"));
        assertEquals("B", removed.getString("memberstatus"));
        assertEquals(Json.parseDate("2026-06-30"), removed.getDate("leaveteamdata"));
    }

    @Test
    void updateWithoutDifferenceLogsNothing() {
        // Change 3103 changes no value, so a log bill is written but it has no rows.
        assertTrue(TestStore.run("audit", CHANGE, 3103L).isSuccess());
        DynamicObject log = TestStore.get("pmpd_proteam_changelog", Store.table("pmpd_proteam_changelog").get(0).get("id"));
        assertTrue(log.getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void permissionSchemeSaveRejectsTypesOfOtherSchemesAndDeleteSetsOptionVariables() {
        // One of the two schemes saves; the other is refused because project type B already
        // belongs to another scheme.
        OperationResult result = TestStore.run("save", "pmpd_projpermctrlsch", 3202L, 3203L);
        assertEquals("项目分类“类型B”已存在权限控制方案。", result.getMessage());
        assertEquals(1, result.getSuccessPkIds().size());
        OperateOption option = OperateOption.create();
        // Deleting scheme 3201 sets ispermctrl to the string true and pjTypeIdList to its project
        // type ids, 700 and 701, as a bracketed list.
        assertTrue(OperationServiceHelper.executeOperate("delete", "pmpd_projpermctrlsch", new Object[]{3201L}, option).isSuccess());
        assertEquals("true", option.getVariableValue("ispermctrl"));
        assertEquals("[700,701]", option.getVariableValue("pjTypeIdList"));
    }
}
