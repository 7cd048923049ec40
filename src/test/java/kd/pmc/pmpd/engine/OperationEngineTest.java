package kd.pmc.pmpd.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;
import stub.Store;

class OperationEngineTest {

    @Test
    void exceptionInPlugInRollsTheStoreBackAndBecomesAnError() throws Exception {
        TestStore.load("budget.json");
        Store.put("test_engine", new java.util.HashMap<>(java.util.Collections.singletonMap("id", 1L)));
        OperationResult result = TestStore.run("submit", "test_engine", 1L);
        assertFalse(result.isSuccess());
        assertEquals("boom", result.getMessage());
        assertEquals("A", TestStore.get("test_engine", 1L).getString("billstatus"));
        assertEquals("A", TestStore.get("pmpd_budgetbill", 1001L).getString("billstatus"));
    }
}
