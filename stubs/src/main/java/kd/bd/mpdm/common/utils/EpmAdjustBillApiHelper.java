// Stand-in for the outside module kd.bd.mpdm (budget-system adjust bills): adjust bills are
// epm_adjustbill store records with status A (saved), B (submitted) or C (audited).
package kd.bd.mpdm.common.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import stub.Store;

public class EpmAdjustBillApiHelper {

    private static final String ENTITY = "epm_adjustbill";

    public static class AdjustBillSaveParam {

        private final String modelNumber;
        private final String reason;
        private final List<Map<String, Object>> cells;

        public AdjustBillSaveParam(String modelNumber, String reason, List<Map<String, Object>> cells) {
            this.modelNumber = modelNumber;
            this.reason = reason;
            this.cells = cells;
        }
    }

    public static AdjustBillSaveParam buildAdjustParamFromOlapData(OlapDataEntity olapData, String reason) {
        return new AdjustBillSaveParam(olapData.getModelNumber(), reason, olapData.getCells());
    }

    public static String saveBill(AdjustBillSaveParam param) {
        long id = Store.nextId();
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("id", id);
        bill.put("billno", "EPMTZ-" + id);
        bill.put("model", param.modelNumber);
        bill.put("reason", param.reason);
        bill.put("status", "A");
        bill.put("cells", param.cells);
        Store.put(ENTITY, bill);
        return (String) bill.get("billno");
    }

    public static void submitBill(String billNo) {
        changeStatus(billNo, "A", "B");
    }

    public static void auditBill(String billNo) {
        changeStatus(billNo, "B", "C");
    }

    public static void unsubmitBill(String billNo) {
        changeStatus(billNo, "B", "A");
    }

    public static void deleteBill(String billNo) {
        Map<String, Object> bill = find(billNo);
        if ("C".equals(bill.get("status"))) {
            throw new KDBizException("adjust bill " + billNo + " is audited and cannot be deleted");
        }
        Store.remove(ENTITY, bill.get("id"));
    }

    public static String queryBillStatus(String modelNumber, String billNo) {
        for (Map<String, Object> bill : Store.table(ENTITY)) {
            if (billNo.equals(bill.get("billno")) && Store.sameKey(modelNumber, bill.get("model"))) {
                return (String) bill.get("status");
            }
        }
        return null;
    }

    private static void changeStatus(String billNo, String from, String to) {
        Map<String, Object> bill = find(billNo);
        if (!from.equals(bill.get("status"))) {
            throw new KDBizException("adjust bill " + billNo + " is in status " + bill.get("status") + ", not " + from);
        }
        bill.put("status", to);
    }

    private static Map<String, Object> find(String billNo) {
        for (Map<String, Object> bill : Store.table(ENTITY)) {
            if (billNo.equals(bill.get("billno"))) {
                return bill;
            }
        }
        throw new KDBizException("adjust bill " + billNo + " does not exist");
    }
}
