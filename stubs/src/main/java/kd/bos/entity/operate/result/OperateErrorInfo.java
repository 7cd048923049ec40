// Stand-in for the host platform's operation error: a message and the bill it is about.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final Object pkValue;
    private final String billNo;
    private final String message;

    public OperateErrorInfo(Object pkValue, String billNo, String message) {
        this.pkValue = pkValue;
        this.billNo = billNo;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getMessage() {
        return message;
    }
}
