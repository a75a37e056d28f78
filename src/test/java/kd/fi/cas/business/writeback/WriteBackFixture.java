/*
 * Records for the write-back tests: arrival notices (lc_arrival) that payment bills write their
 * paid amount back to by the stored configuration, and the write-back log read back.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.fi.cas.business.Records;

public final class WriteBackFixture extends Records {

    private WriteBackFixture() {
    }

    /** pay bills write actpayamt back to lc_arrival.paidamount ("add") on the operation */
    public static void config(String operation) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cas_writebackconfig");
        config.set("entitykey", "cas_paybill");
        config.set("sourceentitykey", "lc_arrival");
        config.set("operation", operation);
        config.set("sourcefield", "sourcebillid");
        config.set("enable", true);
        DynamicObject row = config.getDynamicObjectCollection("entry").addNew();
        row.set("billfield", "actpayamt");
        row.set("targetfield", "paidamount");
        row.set("writetype", "add");
        save(config);
    }

    public static DynamicObject arrival() {
        DynamicObject arrival = BusinessDataServiceHelper.newDynamicObject("lc_arrival");
        arrival.set("paidamount", BigDecimal.ZERO);
        return save(arrival);
    }

    public static DynamicObject payBill(Object sourceId, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("sourcebilltype", "lc_arrival");
        bill.set("sourcebillid", sourceId);
        bill.set("actpayamt", new BigDecimal(amount));
        return save(bill);
    }

    public static BigDecimal paid(DynamicObject arrival) {
        return Store.get("lc_arrival", arrival.getPkValue()).getBigDecimal("paidamount");
    }

    /** result of each write-back log row, in insert order */
    public static List<String> logResults() {
        return logs().stream().map(l -> l.getString("result")).collect(Collectors.toList());
    }

    public static List<DynamicObject> logs() {
        return Store.records("cas_writebacktasklog");
    }
}
