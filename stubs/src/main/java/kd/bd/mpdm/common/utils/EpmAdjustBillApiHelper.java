// Stand-in for the outside module kd.bd.mpdm (budget-system adjust bills). Compile-only shell until its issue is done.
package kd.bd.mpdm.common.utils;

public class EpmAdjustBillApiHelper {

    public static class AdjustBillSaveParam {
    }

    public static AdjustBillSaveParam buildAdjustParamFromOlapData(OlapDataEntity olapData, String reason) {
        throw new UnsupportedOperationException();
    }

    public static String saveBill(AdjustBillSaveParam param) {
        throw new UnsupportedOperationException();
    }

    public static void submitBill(String billNo) {
        throw new UnsupportedOperationException();
    }

    public static void auditBill(String billNo) {
        throw new UnsupportedOperationException();
    }

    public static void unsubmitBill(String billNo) {
        throw new UnsupportedOperationException();
    }

    public static void deleteBill(String billNo) {
        throw new UnsupportedOperationException();
    }

    public static String queryBillStatus(String modelNumber, String billNo) {
        throw new UnsupportedOperationException();
    }
}
