/*
 * Exercises effect on budget bills, and save, submit, unsubmit and audit on budget-adjustment
 * bills, using data from budget.json. It checks both the bills and the store tables
 * epm_budgetreport, epm_adjustbill and kdtx_task. The budget rows expected after audit follow the
 * ADD, MODIFY and DELETE handling of XbudgetBillAuditServiceImpl.
 */
package kd.pmc.pmpd.opplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;
import stub.Store;

class BudgetAdjustTest {

    private static final String ADJUST = "pmpd_xbudgetbill";

    @BeforeEach
    void load() throws Exception {
        // Data is reloaded before each test, so every store table starts as it is in the file.
        TestStore.load("budget.json");
    }

    @Test
    void effectReportsTheBillAndMarksItEffective() {
        // Effect runs as the default user 1, which is why effector is expected to be 1.
        OperationResult result = TestStore.run("effect", "pmpd_budgetbill", 1005L);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject bill = TestStore.get("pmpd_budgetbill", 1005L);
        assertEquals("EFFECTIVE", bill.getString("effectstatus"));
        assertEquals("PMBG", bill.getString("reportepmnumber"));
        assertEquals(1L, bill.getLong("effector"));
        assertTrue(bill.getDate("effectdate") != null);
        // Effect writes a report record to epm_budgetreport carrying the bill number and three
        // cells.
        Map<String, Object> report = Store.table("epm_budgetreport").get(0);
        assertEquals("YS-005", report.get("billno"));
        assertEquals(3, ((List<?>) report.get("cells")).size());
    }

    @Test
    void effectValidatorRejectsUnauditedEffectiveAndProjectWithEffectiveBill() {
        // This first effect makes 1005 effective, so a second effect on it fails.
        TestStore.run("effect", "pmpd_budgetbill", 1005L);
        DynamicObject sameProject = TestStore.get("pmpd_budgetbill", 1004L);
        // Status C is set only in memory, on the object handed to run.
        sameProject.set("billstatus", "C");
        // Three errors are expected: 1001 is not audited, 1005 is already effective, and the
        // edited 1004 belongs to a project where 1005 is already in effect.
        OperationResult result = TestStore.run("effect", "pmpd_budgetbill", 1001L, 1005L, sameProject);
        List<?> errors = result.getAllErrorInfo();
        assertEquals(3, errors.size(), result.getMessage());
        // The joined message must name the number of the effective bill.
        assertTrue(result.getMessage().contains("YS-005"), result.getMessage());
    }

    @Test
    void effectOfTwoBillsOfOneProjectInOneBatchLetsOnlyTheFirstTakeEffect() {
        DynamicObject sameProject = TestStore.get("pmpd_budgetbill", 1004L);
        sameProject.set("billstatus", "C");
        // Neither bill is effective before the batch; 1005 comes first and takes effect, so the
        // in-memory 1004 is refused within the same run.
        OperationResult result = TestStore.run("effect", "pmpd_budgetbill", 1005L, sameProject);
        assertEquals("该项目已经存在生效的项目预算单“YS-005”，不允许再次生效。", result.getMessage());
        assertEquals("EFFECTIVE", TestStore.get("pmpd_budgetbill", 1005L).getString("effectstatus"));
        // 1004 is read back from the store and must not be EFFECTIVE.
        assertNotEquals("EFFECTIVE", TestStore.get("pmpd_budgetbill", 1004L).getString("effectstatus"));
    }

    @Test
    void saveRejectsAnotherUnauditedAdjustmentAndOversizedAmounts() {
        // Both adjustment bills fail. The messages, joined by newlines, report an open adjustment
        // on the same budget bill and three precision overflows: amount, net adjustment and
        // summary.
        OperationResult result = TestStore.run("save", ADJUST, 8001L, 8003L);
        assertFalse(result.isSuccess());
        assertEquals("项目预算单（YS-005）存在未审核的项目预算调整单（TZ-002）。\n"
                + "项目费用预算预算金额超出允许的最大精度[总装/生产部/差旅费]，请调整预算金额。\n"
                + "项目费用预算净调整额超出允许的最大精度[总装/生产部/差旅费]，请调整净调整额。\n"
                + "项目费用预算汇总金额超出允许的最大精度，请检查分录金额。", result.getMessage());
    }

    @Test
    void submitSendsTheDifferencesToAnAdjustBillOfTheBudgetSystem() {
        OperationResult result = TestStore.run("submit", ADJUST, 8001L);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject bill = TestStore.get(ADJUST, 8001L);
        // Submit assigns a non-zero srcbudgetentryid to the fourth row; the rollback test expects
        // it to stay 0.
        assertNotEquals(0L, bill.getDynamicObjectCollection("entryentity").get(3).getLong("srcbudgetentryid"));
        Map<String, Object> adjustBill = Store.table("epm_adjustbill").get(0);
        // The external adjust bill takes the number stored on the adjustment bill, and its status
        // is B.
        assertEquals(bill.getString("adjustbillno"), adjustBill.get("billno"));
        assertEquals("B", adjustBill.get("status"));
        List<Map<String, Object>> cells = (List<Map<String, Object>>) adjustBill.get("cells");
        // Two cells with amounts 10 and -20 are expected; compareTo ignores BigDecimal scale.
        assertEquals(2, cells.size());
        assertEquals(0, new java.math.BigDecimal("10").compareTo((java.math.BigDecimal) cells.get(0).get("budgetamt")));
        assertEquals(0, new java.math.BigDecimal("-20").compareTo((java.math.BigDecimal) cells.get(1).get("budgetamt")));
    }

    @Test
    void submitValidatorsRejectRowsWithoutAdjustmentAndDuplicateRows() {
        DynamicObject noChange = TestStore.get(ADJUST, 8001L);
        // A zero net adjustment on the first row and a fourth-row cost item that repeats another
        // row produce one message each, in the order the bills are passed.
        noChange.getDynamicObjectCollection("entryentity").get(0).set("netadjust", 0);
        DynamicObject duplicate = TestStore.get(ADJUST, 8001L);
        duplicate.getDynamicObjectCollection("entryentity").get(3).set("costitemid", 500L);
        OperationResult result = TestStore.run("submit", ADJUST, noChange, duplicate);
        assertEquals("材料预算页签中WBS为总装的分录未发生费用调整，不允许提交。\n"
                + "项目费用预算存在WBS+部门+费用项重复行[调试/生产部/差旅费]。", result.getMessage());
    }

    @Test
    void failingBudgetSystemCallRollsTheSubmitBack() {
        // Clearing mpdm_epmrelconfig makes the budget-system call fail during submit.
        Store.table("mpdm_epmrelconfig").clear();
        OperationResult result = TestStore.run("submit", ADJUST, 8001L);
        assertFalse(result.isSuccess());
        DynamicObject bill = TestStore.get(ADJUST, 8001L);
        // The status, the srcbudgetentryid and the external table all end as they were before
        // submit.
        assertEquals("A", bill.getString("billstatus"));
        // The fourth row's srcbudgetentryid is still 0 after the rollback.
        assertEquals(0L, bill.getDynamicObjectCollection("entryentity").get(3).getLong("srcbudgetentryid"));
        assertTrue(Store.table("epm_adjustbill").isEmpty());
    }

    @Test
    void unsubmitWithdrawsAndDeletesTheAdjustBill() {
        TestStore.run("submit", ADJUST, 8001L);
        OperationResult result = TestStore.run("unsubmit", ADJUST, 8001L);
        assertTrue(result.isSuccess(), result.getMessage());
        // Unsubmit deletes the external adjust bill and clears adjustbillno.
        assertTrue(Store.table("epm_adjustbill").isEmpty());
        assertEquals(null, TestStore.get(ADJUST, 8001L).getString("adjustbillno"));
    }

    @Test
    void auditWritesTheRowsBackToTheBudgetBillAndAuditsTheAdjustBill() {
        TestStore.run("submit", ADJUST, 8001L);
        OperationResult result = TestStore.run("audit", ADJUST, 8001L);
        assertTrue(result.isSuccess(), result.getMessage());
        // The distributed task is recorded with a bizid built from the entity and the id.
        assertEquals(",pmpd_xbudgetbill#8001", Store.table("kdtx_task").get(0).get("bizid"));
        assertEquals("C", Store.table("epm_adjustbill").get(0).get("status"));
        // The added budget row takes the srcbudgetentryid that submit assigned, so that id is read
        // back after audit.
        long addedId = TestStore.get(ADJUST, 8001L).getDynamicObjectCollection("entryentity").get(3).getLong("srcbudgetentryid");
        List<DynamicObject> rows = TestStore.get("pmpd_budgetbill", 1005L).getDynamicObjectCollection("entryentity");
        // Three rows remain in this order: row 61 updated to qty 12 and amount 60, then row 63,
        // then the added row with cost item 501 and amount 5.
        assertEquals(3, rows.size());
        assertEquals(61L, rows.get(0).getLong("id"));
        assertEquals(0, new java.math.BigDecimal("12").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new java.math.BigDecimal("60").compareTo(rows.get(0).getBigDecimal("budgetamt")));
        assertEquals(63L, rows.get(1).getLong("id"));
        assertEquals(addedId, rows.get(2).getLong("id"));
        assertEquals(501L, rows.get(2).getLong("costitemid.id"));
        assertEquals(0, new java.math.BigDecimal("5").compareTo(rows.get(2).getBigDecimal("budgetamt")));
    }

    @Test
    void auditOfABillWhoseBudgetBillIsGoneIsRefusedByTheOperation() {
        TestStore.run("submit", ADJUST, 8001L);
        // Removing budget bill 1005 leaves audit with no origin bill.
        Store.table("pmpd_budgetbill").removeIf(row -> ((Number) row.get("id")).longValue() == 1005L);
        OperationResult result = TestStore.run("audit", ADJUST, 8001L);
        assertFalse(result.isSuccess());
        assertEquals("NOT FOUND ORIGIN BUDGET BILL。", result.getMessage());
        // The refused audit leaves the external bill in status B.
        assertEquals("B", Store.table("epm_adjustbill").get(0).get("status"));
    }
}
