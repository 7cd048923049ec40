/*
 * Tests the purchase price and manufacturing rate bills on price.json. Save fills fields from the
 * data the bills reference. quoteop takes quoted prices from msbd_quoteprice and writes them into
 * the bills. A non-zero price is kept unless the quote says to cover it, and a rate bill takes
 * every price field it is given. The last test checks that an expense item still referenced by a
 * rate cannot be deleted.
 */
package kd.pmc.pmpd.opplugin.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.TestStore;
import stub.Store;

class PriceAndRateTest {

    private static final String PRICE = "pmpd_purprice";
    private static final String RATE = "pmpd_mfgrate";

    @BeforeEach
    void load() throws Exception {
        TestStore.load("price.json");
    }

    /**
     * Reads the stored price of a purchase price bill after an operation has run.
     */
    private static BigDecimal price(long id) {
        return TestStore.get(PRICE, id).getBigDecimal("price");
    }

    @Test
    void purchasePriceSaveFillsNumberAndNameFromTheMaterial() {
        // Save copies the material's number and name into the bill's own number and name.
        assertTrue(TestStore.run("save", PRICE, 8501L).isSuccess());
        DynamicObject bill = TestStore.get(PRICE, 8501L);
        assertEquals("MAT-01", bill.getString("number"));
        assertEquals("钢板", bill.getString("name"));
    }

    @Test
    void purchasePriceQuoteFillsEmptyPricesOfBillsWhoseOrgHasAPrice() {
        // Only 8501's org has a quoted price, 12.5; 8503 and 8504 stay at zero.
        assertTrue(TestStore.run("quoteop", PRICE, 8501L, 8503L, 8504L).isSuccess());
        assertEquals(0, new BigDecimal("12.5").compareTo(price(8501L)));
        assertEquals(0, price(8503L).signum());
        assertEquals(0, price(8504L).signum());
    }

    @Test
    void nonZeroPriceIsKeptUnlessTheServiceSaysCover() {
        // 8502 keeps its price of 20 and 8505 ends at 7; per the test name, only a quote that says
        // cover may overwrite a non-zero price.
        TestStore.run("quoteop", PRICE, 8502L, 8505L);
        assertEquals(0, new BigDecimal("20").compareTo(price(8502L)));
        assertEquals(0, new BigDecimal("7").compareTo(price(8505L)));
    }

    @Test
    void rateQuoteFillsTheRateAndAZeroBasedataIdClearsTheField() {
        // 8601's costtype is filled with basedata id 801. For 8603 a basedata id of 0 leaves
        // costtype null instead of a reference to id 0.
        assertTrue(TestStore.run("quoteop", RATE, 8601L, 8603L).isSuccess());
        DynamicObject rate = TestStore.get(RATE, 8601L);
        assertEquals(0, new BigDecimal("0.35").compareTo(rate.getBigDecimal("rate")));
        assertEquals(801L, rate.getLong("costtype.id"));
        assertNull(TestStore.get(RATE, 8603L).getDynamicObject("costtype"));
    }

    @Test
    void rateQuoteWritesEveryPriceFieldTheServiceGivesABill() {
        // Copies the fourth quote row and stores it under id 5 with matchvalue 500 and price 800,
        // so that 8601 receives another quoted field.
        Map<String, Object> costType = new HashMap<>(Store.table("msbd_quoteprice").get(3));
        costType.put("id", 5L);
        costType.put("matchvalue", 500L);
        costType.put("price", 800L);
        Store.put("msbd_quoteprice", costType);
        assertTrue(TestStore.run("quoteop", RATE, 8601L).isSuccess());
        DynamicObject rate = TestStore.get(RATE, 8601L);
        assertEquals(0, new BigDecimal("0.35").compareTo(rate.getBigDecimal("rate")));
        // The rate is unchanged while the cost type takes 800 from the added row, so every field
        // given to the bill is written.
        assertEquals(800L, rate.getLong("costtype.id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rateQuoteFindsTheOrgFromADottedOrgSetting() {
        // The operation's parameter map in the metadata cache is changed in place, so the old
        // value is restored in finally to keep later tests unaffected.
        Map<String, Object> parameter = (Map<String, Object>) EntityMetadataCache.getDataEntityOperate(RATE, "quoteop")
                .get("parameter");
        // The org setting names the dotted path acctorg.id, which the quote must follow to find
        // the org.
        Object setting = parameter.put("parameter", "{\"settingparam\":{\"orgsign\":\"acctorg.id\"}}");
        try {
            assertTrue(TestStore.run("quoteop", RATE, 8601L).isSuccess());
            assertEquals(0, new BigDecimal("0.35").compareTo(TestStore.get(RATE, 8601L).getBigDecimal("rate")));
        } finally {
            parameter.put("parameter", setting);
        }
    }

    @Test
    void rateSaveFillsCostTypeFromTheOrgAndResourceFromTheCostItem() {
        // Save fills 8601's cost type from its org and its resource from its cost item. 8602 gets
        // cost type 801 but no resource.
        assertTrue(TestStore.run("save", RATE, 8601L, 8602L).isSuccess());
        DynamicObject rate = TestStore.get(RATE, 8601L);
        assertEquals("CT01", rate.getString("costtype.number"));
        assertEquals("RS01", rate.getString("resource.number"));
        assertEquals(801L, TestStore.get(RATE, 8602L).getLong("costtype.id"));
        assertNull(TestStore.get(RATE, 8602L).getDynamicObject("resource"));
    }

    @Test
    void expenseItemDeleteIsRejectedWhileReferenced() {
        // Deleting 500 and 502 together removes only 502. 500 stays because a rate refers to it,
        // and a single message is returned.
        OperationResult result = TestStore.run("delete", "pmpd_expenseitem", 500L, 502L);
        assertEquals("该费用项已被制造费率引用，无法删除。", result.getMessage());
        assertNull(TestStore.get("pmpd_expenseitem", 502L));
        assertTrue(TestStore.get("pmpd_expenseitem", 500L) != null);
    }
}
