/*
 * Runs save, submit, unsubmit, audit and unaudit on project budget bills from budget.json. Where a
 * validator must see a particular shape, the test passes edited in-memory copies instead of ids.
 * Expected errors are read in the order the bills are passed.
 */
package kd.pmc.pmpd.opplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;

class BudgetBillOperationTest {

    private static final String BILL = "pmpd_budgetbill";

    @BeforeEach
    void load() throws Exception {
        TestStore.load("budget.json");
    }

    private static String messages(OperationResult result) {
        return result.getMessage();
    }

    @Test
    void saveDropsUntypedScopeRowsAndRejectsEmptyOrOversizedAmounts() {
        // 1001 saves and loses its untyped scope rows, leaving two; 1002 is refused with two
        // errors.
        OperationResult result = TestStore.run("save", BILL, 1001L, 1002L);
        assertEquals(Arrays.asList(1001L), result.getSuccessPkIds());
        assertEquals(2, TestStore.get(BILL, 1001L).getDynamicObjectCollection("scopeentryentity").size());
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        assertEquals(2, errors.size());
        // The first error is a save-refused message, and the second contains the oversized amount
        // as digits.
        assertTrue(errors.get(0).getMessage().endsWith("不允许保存。"), errors.get(0).getMessage());
        assertTrue(errors.get(1).getMessage().contains("12345678901234"), errors.get(1).getMessage());
    }

    @Test
    void submitSetsStatusBAndDropsBlankScopeRows() {
        OperationResult result = TestStore.run("submit", BILL, 1001L);
        assertTrue(result.isSuccess(), messages(result));
        DynamicObject bill = TestStore.get(BILL, 1001L);
        assertEquals("B", bill.getString("billstatus"));
        // Submit also drops blank scope rows, again leaving two.
        assertEquals(2, bill.getDynamicObjectCollection("scopeentryentity").size());
    }

    @Test
    void submitValidatorChecksWbsScopeTypedRowAndDuplicateTypes() {
        // Four copies of 1001 are each broken one way: no WBS rows, no scope rows, only untyped
        // scope rows, and a second material-type scope row.
        DynamicObject noWbs = TestStore.get(BILL, 1001L);
        noWbs.getDynamicObjectCollection("wbsentryentity").clear();
        DynamicObject noScope = TestStore.get(BILL, 1001L);
        noScope.getDynamicObjectCollection("scopeentryentity").clear();
        DynamicObject untyped = TestStore.get(BILL, 1001L);
        untyped.getDynamicObjectCollection("scopeentryentity").removeIf(r -> r.getDynamicObject("scopebudgeteneityid") != null);
        DynamicObject duplicate = TestStore.get(BILL, 1001L);
        duplicate.getDynamicObjectCollection("scopeentryentity").addNew().set("scopebudgeteneityid", "pmpd_materialbudget");
        OperationResult result = TestStore.run("submit", BILL, noWbs, noScope, untyped, duplicate);
        assertFalse(result.isSuccess());
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        assertEquals(4, errors.size());
        assertTrue(errors.get(0).getMessage().startsWith("WBS结构为空"));
        assertTrue(errors.get(1).getMessage().startsWith("内部预算范围为空"));
        // Untyped-only scope counts as empty scope, so the third bill gets the same error as the
        // second.
        assertTrue(errors.get(2).getMessage().startsWith("内部预算范围为空"));
        assertEquals("预算类型存在重复[材料预算单]，不允许提交。", errors.get(3).getMessage());
    }

    @Test
    void unsubmitIsRejectedWhileASubBillIsGenerated() {
        // 1003 already has a generated sub-bill, so unsubmit is refused until the internal budget
        // is taken back.
        OperationResult rejected = TestStore.run("unsubmit", BILL, 1003L);
        assertEquals("已生成材料预算单[CL-001]，不允许撤销项目预算单，请先进行内部预算收回。", messages(rejected));
        // 1001 is submitted first so that unsubmit has a submission to undo.
        TestStore.run("submit", BILL, 1001L);
        assertTrue(TestStore.run("unsubmit", BILL, 1001L).isSuccess());
        assertEquals("A", TestStore.get(BILL, 1001L).getString("billstatus"));
    }

    @Test
    void auditReadsStoredScopeStatus() {
        DynamicObject edited = TestStore.get(BILL, 1003L);
        // The scope status is changed to C only in memory, and audit still refuses because the
        // validator reads the stored status.
        edited.getDynamicObjectCollection("scopeentryentity").get(0).set("scopebudgetstatus", "C");
        assertEquals("材料预算单[CL-001]未完成，不允许审核。", messages(TestStore.run("audit", BILL, edited)));
        assertTrue(TestStore.run("audit", BILL, 1004L).isSuccess());
        assertEquals("C", TestStore.get(BILL, 1004L).getString("billstatus"));
    }

    @Test
    void unauditIsRejectedForAnUpgradedSourceAndOtherwiseSetsAdjust() {
        // 1004 already has an upgraded bill, so unaudit is refused.
        assertEquals("该项目预算单已存在升版单据，不允许反审核。", messages(TestStore.run("unaudit", BILL, 1004L)));
        assertTrue(TestStore.run("unaudit", BILL, 1005L).isSuccess());
        DynamicObject bill = TestStore.get(BILL, 1005L);
        assertEquals("B", bill.getString("billstatus"));
        // A successful unaudit returns the bill to B and sets its phase to ADJUST.
        assertEquals("ADJUST", bill.getString("budgetphase"));
    }
}
