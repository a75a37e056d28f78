/*
 * Stand-in for the host platform's period-close check item result: the item, its state ("1"
 * passed, "0" advisory or failed), the message and the bill list (form and query) to open.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

public class CloseCheckItemResult {

    private String checkItem;
    private String checkState;
    private String message;
    private String formNumber;
    private String formQuery;

    public String getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(String checkItem) {
        this.checkItem = checkItem;
    }

    public String getCheckState() {
        return checkState;
    }

    public void setCheckState(String checkState) {
        this.checkState = checkState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormQuery() {
        return formQuery;
    }

    public void setFormQuery(String formQuery) {
        this.formQuery = formQuery;
    }
}
