/*
 * Tests audit and unaudit of inner budget bills, checked against what they write back onto budget
 * bill 1006. Audit is expected to mark the matching scope row, add an entry row that links the
 * inner bill, and resync the bill's totals and phase. Unaudit is expected to take these changes
 * back, and it is refused while the budget bill is audited.
 */
package kd.pmc.pmpd.opplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;

class InnerBudgetAuditTest {

    /**
     * Entity key of the manufacturing cost budget; most tests audit its bill 7102.
     */
    private static final String MFG = "pmpd_mfgcostbudget";

    @BeforeEach
    void load() throws Exception {
        // Runs before every test, so each test starts from the fixture contents rather than from
        // another test's changes.
        TestStore.load("budget.json");
    }

    /**
     * Budget bill 1006 is the bill that inner bills 7102 and 7002 write back to, as the assertions
     * below show.
     */
    private static DynamicObject budgetBill() {
        return TestStore.get("pmpd_budgetbill", 1006L);
    }

    @Test
    void auditWritesScopeStatusAndRowsBackAndSyncsTotals() {
        OperationResult result = TestStore.run("audit", MFG, 7102L);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("C", TestStore.get(MFG, 7102L).getString("billstatus"));
        DynamicObject bill = budgetBill();
        // Scope row index 1 is the one for the manufacturing cost type; after audit its status
        // becomes C, like the inner bill's own status.
        assertEquals("C", bill.getDynamicObjectCollection("scopeentryentity").get(1).getString("scopebudgetstatus"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(7102L, rows.get(1).getLong("innerbillid"));
        assertEquals(MFG, rows.get(1).getString("innerbillentityid.number"));
        // compareTo is used rather than equals so that a scale difference such as 30 against 30.00
        // does not fail the check.
        assertEquals(0, new BigDecimal("30").compareTo(bill.getBigDecimal("costtotal")));
        assertEquals(0, new BigDecimal("80").compareTo(bill.getBigDecimal("budgetgrandtotal")));
        // The phase stays INTERNAL here; the next test shows it turning to SUMMARY once every
        // typed scope row is done.
        assertEquals("INTERNAL", bill.getString("budgetphase"));
    }

    @Test
    void secondAuditReplacesRowsAndPhaseBecomesSummaryWhenAllTypedScopeRowsAreDone() {
        // Auditing the same bill twice must leave two entry rows, so the second audit replaces
        // 7102's row instead of adding another.
        TestStore.run("audit", MFG, 7102L);
        TestStore.run("audit", MFG, 7102L);
        assertEquals(2, budgetBill().getDynamicObjectCollection("entryentity").size());
        // Auditing the material budget completes the last typed scope row, which moves the phase
        // to SUMMARY and sets the grand total to 30.
        TestStore.run("audit", "pmpd_materialbudget", 7002L);
        DynamicObject bill = budgetBill();
        assertEquals("SUMMARY", bill.getString("budgetphase"));
        assertEquals(2, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("30").compareTo(bill.getBigDecimal("budgetgrandtotal")));
    }

    @Test
    void unauditTakesTheRowsBackUnlessTheBudgetBillIsAudited() {
        // Bill 7003 belongs to an audited budget bill, so its unaudit is refused with this
        // message.
        assertEquals("项目预算单YS-008的单据状态为已审核，不允许反审核。",
                TestStore.run("unaudit", "pmpd_materialbudget", 7003L).getMessage());
        // Audit comes first so that unaudit has a status and an entry row to take back.
        TestStore.run("audit", MFG, 7102L);
        OperationResult result = TestStore.run("unaudit", MFG, 7102L);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject bill = budgetBill();
        assertEquals("B", bill.getDynamicObjectCollection("scopeentryentity").get(1).getString("scopebudgetstatus"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        // signum 0 means costtotal is back to zero, whatever its scale.
        assertEquals(0, bill.getBigDecimal("costtotal").signum());
        assertEquals("INTERNAL", bill.getString("budgetphase"));
    }
}
