/*
 * Records for the receipt-side helper tests: base data, org parameters and receipt bills put
 * into the stand-in store.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.fi.cas.business.Records;

final class RecFixture extends Records {

    private RecFixture() {
    }

    static DynamicObject base(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", name);
        obj.set("name", name);
        return save(obj);
    }

    static DynamicObject currency(int precision) {
        DynamicObject cur = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        cur.set("amtprecision", precision);
        return save(cur);
    }

    /** An org parameter of an app (the stand-in's app id of the cash module is "cas"). */
    static void param(String appId, DynamicObject org, String key, Object value) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        p.set("appid", appId);
        p.set("orgid", org.getPkValue());
        p.set("key", key);
        p.set("value", value);
        save(p);
    }

    /** An unsaved receipt bill of the org in one currency (base currency too), rate 1. */
    static DynamicObject recBill(DynamicObject org, DynamicObject currency) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("billno", "REC" + Store.nextId());
        bill.set("org", org);
        bill.set("currency", currency);
        bill.set("basecurrency", currency);
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("quotation", "0");
        return bill;
    }

    static DynamicObject row(DynamicObject bill, String field, String amount) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set(field, new BigDecimal(amount));
        return row;
    }
}
