/*
 * Tests the save and submit checks of the material, manufacturing cost and project expense
 * budgets, using bills from budget.json. Save reports empty required amounts row by row. Submit
 * rejects rows that repeat a WBS combination and bills with missing fields. The last test shows
 * that once the rows are repaired, the project expense submit passes.
 */
package kd.pmc.pmpd.opplugin.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;

class InnerBudgetSaveSubmitTest {

    @BeforeEach
    void load() throws Exception {
        TestStore.load("budget.json");
    }

    @Test
    void saveChecksEachRowForItsType() {
        // Of 7001 and 7002 only one saves. The other gives one message for each empty field of its
        // WBS-01 row.
        OperationResult result = TestStore.run("save", "pmpd_materialbudget", 7001L, 7002L);
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("材料预算单页签中WBS编码为WBS-01的分录存在\"预算金额\"为空的记录，不允许保存。\n"
                + "材料预算单页签中WBS编码为WBS-01的分录存在\"单价\"为空的记录，不允许保存。", result.getMessage());
    }

    @Test
    void materialSubmitRejectsTheSameWbsAndMaterialTwice() {
        // Two rows of 7001 share a WBS node and a material, and the message names the pair as WBS
        // name/material name.
        assertEquals("同一WBS节点下存在重复的物料记录[总装/钢板]，不允许提交。",
                TestStore.run("submit", "pmpd_materialbudget", 7001L).getMessage());
    }

    @Test
    void mfgCostSubmitRejectsTheSameWbsCostItemAndDepartmentTwice() {
        assertEquals("同一WBS节点下存在重复的费用项+承担部门记录[总装/差旅费/生产部]，不允许提交。",
                TestStore.run("submit", "pmpd_mfgcostbudget", 7101L).getMessage());
    }

    @Test
    void projExpSubmitRejectsDuplicatesAndEmptyRequiredFields() {
        // The three bills give five messages in bill order. The repair below shows that 7202's row
        // lacks a WBS and that 7203 has no detail rows.
        assertEquals("同一WBS节点下存在重复的费用项+承担部门记录[总装/差旅费/生产部]，不允许提交。\n"
                + "\"项目预算单\"字段不允许为空。\n存在WBS编码为空的分录，请切换WBS树到全部节点进行补全。\n"
                + "WBS编码为\"WBS-02\"的分录，字段\"费用项\"不允许为空。\n请输入预算详情页签信息。",
                TestStore.run("submit", "pmpd_projexpbudget", 7201L, 7202L, 7203L).getMessage());
        DynamicObject row = TestStore.get("pmpd_projexpbudget", 7202L).getDynamicObjectCollection("entryentity").get(0);
        // The row from 7202 gets a WBS id and is moved into 7203, which gives 7203 the detail row
        // it lacked. The submit then succeeds and 7203's status becomes B.
        row.set("wbsid", 300L);
        DynamicObject fixed = TestStore.get("pmpd_projexpbudget", 7203L);
        fixed.getDynamicObjectCollection("entryentity").add(row);
        OperationResult result = TestStore.run("submit", "pmpd_projexpbudget", fixed);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("B", TestStore.get("pmpd_projexpbudget", 7203L).getString("billstatus"));
    }
}
