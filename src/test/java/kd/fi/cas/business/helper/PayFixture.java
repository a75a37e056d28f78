/*
 * Records for the payment-side helper tests: base data, cash initialisation, rates and cash
 * parameters put into the stand-in store.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.Records;

final class PayFixture extends Records {

    private PayFixture() {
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
