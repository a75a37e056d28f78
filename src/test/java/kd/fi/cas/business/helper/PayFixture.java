/*
 * Records for the payment-side helper tests: base data, cash initialisation, rates and cash
 * parameters put into the stand-in store.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

final class PayFixture {

    private PayFixture() {
    }

    static void reset() {
        Store.reset();
        Registry.reset();
    }

    static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A record of the entity with the given name / value pairs, saved. */
    static DynamicObject rec(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    /** A record of the entity with the given name / value pairs, not saved. */
    static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    static DynamicObject row(DynamicObject owner, String entry, Object... pairs) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    static DynamicObject currency(String number) {
        return rec("bd_currency", "number", number, "name", number, "amtprecision", 2);
    }

    /** A cash parameter of the org (app cas). */
    static void param(DynamicObject org, String key, Object value) {
        rec("bos_sysparameter", "appid", "cas", "orgid", org.getLong("id"), "key", key, "value", value);
    }

    static void rate(DynamicObject table, DynamicObject from, DynamicObject to, String value) {
        rec("bd_exrate", "exratetable", table, "orgcur", from, "cur", to, "excval", dec(value), "effdate", day("2024-01-01"));
    }
}
