/*
 * Tests the operations on the project budget bill itself. Issue pushes one inner bill for each
 * typed scope row that is still pending, and recall deletes these bills again. Upgrade creates the
 * next version, submits it and issues its inner bills. The validator tests run several bills at
 * once and compare the joined messages, which come in bill order and are separated by newlines.
 * The failure tests check that a failed push or submit leaves the stored tables as they were in
 * the fixture.
 */
package kd.pmc.pmpd.opplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;
import stub.Store;

class InnerBudgetIssueTest {

    private static final String BILL = "pmpd_budgetbill";

    @BeforeEach
    void load() throws Exception {
        TestStore.load("budget.json");
    }

    @Test
    void issueCreatesOneInnerBillPerPendingTypeAndMarksTheScope() {
        // Budget bill 1001 has both untyped and typed scope rows; only typed rows are expected to
        // get an inner bill.
        OperationResult result = TestStore.run("issue", BILL, 1001L);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject bill = TestStore.get(BILL, 1001L);
        assertEquals("INTERNAL", bill.getString("budgetphase"));
        for (DynamicObject row : bill.getDynamicObjectCollection("scopeentryentity")) {
            // Issue skips scope rows without a budget type, so these rows have no sub bill to
            // check.
            if (row.getDynamicObject("scopebudgeteneityid") == null) {
                continue;
            }
            String type = row.getString("scopebudgeteneityid.number");
            // The type's number is also the entity key of the inner bill, so it is used to load
            // the generated bill by the id written into the scope row.
            DynamicObject inner = TestStore.get(type, row.getLong("scopesubbillid"));
            assertEquals(row.getString("scopesubbillno"), inner.getString("billno"));
            assertEquals(1001L, inner.getLong("budgetbillid"));
            // The inner bill's innerbillentityid id must equal the type number taken from the
            // scope row.
            assertEquals(type, inner.getString("innerbillentityid.id"));
            assertEquals("B", row.getString("scopebudgetstatus"));
        }
        // The fixture holds three project expense budgets, so exactly one was added by this issue.
        assertEquals(1, Store.table("pmpd_projexpbudget").size() - 3);
    }

    @Test
    void issueValidatorRejectsEmptyScopeUntypedScopeAndFullyGeneratedScope() {
        DynamicObject empty = TestStore.get(BILL, 1001L);
        // Two separately loaded copies are changed only in memory, so each reaches the validator
        // with a different scope: one empty, one with untyped rows only.
        empty.getDynamicObjectCollection("scopeentryentity").clear();
        DynamicObject untyped = TestStore.get(BILL, 1001L);
        untyped.getDynamicObjectCollection("scopeentryentity").removeIf(r -> r.getDynamicObject("scopebudgeteneityid") != null);
        // Every sub bill of bill 1003 is already generated; the three messages come back in the
        // order the bills are passed.
        OperationResult result = TestStore.run("issue", BILL, empty, untyped, TestStore.get(BILL, 1003L));
        assertEquals("内部预算范围未配置，不允许下达。\n内部预算范围未配置任何预算类型，不允许下达。\n"
                + "内部预算单已全部生成，不可重复下达。", result.getMessage());
    }

    @Test
    void issuePushFailureStopsAndRollsBack() {
        // The push of pmpd_otherbudget for bill 1007 fails, and the message must name that entity.
        OperationResult result = TestStore.run("issue", BILL, 1007L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("pmpd_otherbudget"), result.getMessage());
        // The material budget table still has its three fixture rows and the scope row's sub bill
        // id is still 0, so no part of the failed issue was kept.
        assertEquals(3, Store.table("pmpd_materialbudget").size());
        assertEquals(0L, TestStore.get(BILL, 1007L).getDynamicObjectCollection("scopeentryentity").get(0).getLong("scopesubbillid"));
    }

    @Test
    void recallDeletesGeneratedBillsAndResetsTheSource() {
        // Budget bill 1006 already has generated inner bills, among them material budget 7002.
        OperationResult result = TestStore.run("recall", BILL, 1006L);
        assertTrue(result.isSuccess(), result.getMessage());
        assertNull(TestStore.get("pmpd_materialbudget", 7002L));
        DynamicObject bill = TestStore.get(BILL, 1006L);
        DynamicObject scope = bill.getDynamicObjectCollection("scopeentryentity").get(0);
        assertEquals(0L, scope.getLong("scopesubbillid"));
        // After recall the scope row is back at its starting values: no sub bill id, an empty
        // number and status A. The bill also has no entry rows, a zero total and phase INITIATE.
        assertEquals("", scope.getString("scopesubbillno"));
        assertEquals("A", scope.getString("scopebudgetstatus"));
        assertTrue(bill.getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(0, bill.getBigDecimal("budgetgrandtotal").signum());
        assertEquals("INITIATE", bill.getString("budgetphase"));
    }

    @Test
    void recallValidatorRejectsNothingGeneratedAndSubmittedSubBills() {
        // Bill 1001 has nothing generated to recall; bill 1003 is refused because its material
        // bill CL-001 is submitted or audited.
        assertEquals("没有需要收回的下游单据。", TestStore.run("recall", BILL, 1001L).getMessage());
        assertEquals("材料预算单[CL-001]为已提交或已审核状态，请先进行反审核或撤销操作后再收回。",
                TestStore.run("recall", BILL, 1003L).getMessage());
    }

    @Test
    void upgradeCreatesTheNextVersionSubmitsItAndPushesItsInnerBills() {
        OperationResult result = TestStore.run("upgrade", BILL, 1005L);
        assertTrue(result.isSuccess(), result.getMessage());
        // The new version is found through its sourcebillid pointing back at 1005, with keys
        // compared by Store.sameKey.
        DynamicObject upgraded = Store.table(BILL).stream().filter(r -> Store.sameKey(r.get("sourcebillid"), 1005L))
                .map(r -> TestStore.get(BILL, r.get("id"))).findFirst().get();
        assertEquals("YS-005", upgraded.getString("sourcebillno"));
        assertEquals("B", upgraded.getString("billstatus"));
        // The upgraded bill has version V1.0 and status B. Its inner material bill points at the
        // new bill, not at 1005.
        assertEquals("V1.0", upgraded.getString("versionid.number"));
        assertEquals("INTERNAL", upgraded.getString("budgetphase"));
        DynamicObjectCollection scope = upgraded.getDynamicObjectCollection("scopeentryentity");
        assertEquals("B", scope.get(0).getString("scopebudgetstatus"));
        assertEquals(upgraded.getPkValue(), TestStore.get("pmpd_materialbudget", scope.get(0).getLong("scopesubbillid"))
                .getDynamicObject("budgetbillid").getPkValue());
    }

    @Test
    void upgradeValidatorRejectsUnauditedEffectiveAndProjectWithEffectiveBill() {
        DynamicObject effective = TestStore.get(BILL, 1004L);
        // Bill 1004 is made audited and effective and stored with Store.put. The validator then
        // sees it as effective itself and as the effective bill of its project.
        effective.set("billstatus", "C");
        effective.set("effectstatus", "EFFECTIVE");
        Store.put(BILL, effective.toRecord());
        // Three bills give three messages in order: 1001 is not audited, 1004 is effective, and
        // 1005 shares its project with effective bill YS-004.
        OperationResult result = TestStore.run("upgrade", BILL, 1001L, 1004L, 1005L);
        assertEquals("项目预算单升版失败：只有已审核的单据才允许升版。\n项目预算单已生效，不允许升版。\n"
                + "该项目号已有生效的项目预算单[YS-004]，其他项目预算单不能进行版本升级。", result.getMessage());
    }

    @Test
    void failedSubmitOfTheUpgradedBillRollsEverythingBack() {
        // Submit of the upgraded copy of 1008 fails. The store must still hold the eight fixture
        // budget bills and no version definition.
        OperationResult result = TestStore.run("upgrade", BILL, 1008L);
        assertFalse(result.isSuccess());
        assertEquals(8, Store.table(BILL).size());
        assertTrue(Store.table("pmpd_versiondef").isEmpty());
    }
}
