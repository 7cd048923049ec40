/*
 * Checks who may save and audit project HR planning bills, and that skill definitions and team
 * predefinitions need at least one row. Before each operation the test sets the current user
 * through RequestContext. hr.json is reloaded before every test, which also resets the user to 1.
 */
package kd.pmc.pmbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;

class HumanResourcePlanningTest {

    private static final String PLANNING = "pmbd_projecthrplanning";

    @BeforeEach
    void load() throws Exception {
        TestStore.load("hr.json");
    }

    @Test
    void saveRejectsOutsidersAndRepeatedMembers() {
        RequestContext.set(new RequestContext(4L));
        // Both bills are refused for user 4, with one not-responsible message per bill, followed
        // by the duplicate-member message for role row 2.
        assertEquals("用户“王五”不是负责人，不允许保存。\n用户“王五”不是负责人，不允许保存。\n第2行角色“开发”的成员“王五”重复。",
                TestStore.run("save", PLANNING, 9001L, 9002L).getMessage());
    }

    @Test
    void creatorAdministratorAndRoleAdministratorMaySave() {
        // Each of users 1, 2 and 3 must be able to save 9001; the user id is put into the failure
        // text to show which one failed.
        for (long user : new long[]{1L, 2L, 3L}) {
            RequestContext.set(new RequestContext(user));
            OperationResult result = TestStore.run("save", PLANNING, 9001L);
            assertTrue(result.isSuccess(), user + ": " + result.getMessage());
        }
    }

    @Test
    void auditIsForTheCreatorOrAnAdministratorOnly() {
        RequestContext.set(new RequestContext(3L));
        // User 3 may save but not audit.
        assertEquals("用户“李四”不是负责人，不允许“审核”。", TestStore.run("audit", PLANNING, 9001L).getMessage());
        RequestContext.set(new RequestContext(2L));
        OperationResult result = TestStore.run("audit", PLANNING, 9001L, 9002L);
        // With user 2, only 9001 is audited and 9002 is refused.
        assertEquals(Arrays.asList(9001L), result.getSuccessPkIds());
        assertEquals("C", TestStore.get(PLANNING, 9001L).getString("billstatus"));
    }

    @Test
    void skillDefinitionAndTeamPredefinitionNeedARow() {
        assertEquals("请录入至少一行技能熟练度。", TestStore.run("submit", "pmpd_skilldefine", 9101L, 9102L).getMessage());
        assertEquals("请录入至少一行项目团队。", TestStore.run("submit", "pmpd_projectteampredef", 9201L, 9202L).getMessage());
        // After the refused submit, 9101 is in status B.
        assertEquals("B", TestStore.get("pmpd_skilldefine", 9101L).getString("billstatus"));
    }
}
