/*
 * Stand-in for the host platform's bill list control: the bill form it lists.
 */
package kd.bos.list;

public class BillList {

    private final String billFormId;

    public BillList(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
