/*
 * Fills the properties of a cash bill that follow from its other properties, where they are still
 * empty: the counterparty's form id from its type (payeetype -> payeeformid, payertype ->
 * payerformid) and a bank's name from the bank referenced beside it (payeebank -> payeebankname,
 * payerbank -> payerbankname), on the head and on every row of its entry. The save services make the
 * handle for its work; it keeps nothing.
 */
package kd.fi.cas.business.opservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

public class BillPropertyValueHandle {

    /** 往来类型 -> 往来单据标识 */
    private static final String[][] TYPE_FORMID = {{"payeetype", "payeeformid"}, {"payertype", "payerformid"}};
    /** 银行 -> 银行名称 */
    private static final String[][] BANK_NAME = {{"payeebank", "payeebankname"}, {"payerbank", "payerbankname"}};

    public BillPropertyValueHandle(DynamicObject bill) {
        fill(bill);
        bill.getDynamicObjectCollection("entry").forEach(this::fill);
    }

    private void fill(DynamicObject obj) {
        for (String[] pair : TYPE_FORMID) {
            Object type = obj.containsProperty(pair[0]) ? obj.get(pair[0]) : null;
            if (EmptyUtil.isNoEmpty(type)) {
                DynamicObjectHelper.setValueIfAbsent(obj, pair[1], type);
            }
        }
        for (String[] pair : BANK_NAME) {
            Object bank = obj.containsProperty(pair[0]) ? obj.get(pair[0]) : null;
            if (bank instanceof DynamicObject) {
                DynamicObjectHelper.setValueIfAbsent(obj, pair[1], ((DynamicObject) bank).getString("name"));
            }
        }
    }
}
