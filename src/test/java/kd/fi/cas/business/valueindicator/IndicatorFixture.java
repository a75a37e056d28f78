/*
 * Records for the value-indicator tests: orgs, users and bills put into the stand-in store, and
 * the pushed values read back per indicator code.
 */
package kd.fi.cas.business.valueindicator;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.fi.cas.business.Records;

final class IndicatorFixture extends Records {

    private IndicatorFixture() {
    }

    public static void reset() {
        Store.reset();
        IndicatBizServiceHelper.reset();
    }

    static Date at(String text) {
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
    }

    static DynamicObject base(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", number + " name");
        return save(obj);
    }

    /** A bill: status, bizdate, createtime, auditdate ("yyyy-MM-ddTHH:mm"), source type, creator, auditor. */
    static DynamicObject bill(String entity, DynamicObject org, String status, String bizdate, String createtime,
                              String auditdate, String sourceType, DynamicObject creator, DynamicObject auditor) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", org);
        bill.set("billstatus", status);
        bill.set("bizdate", at(bizdate));
        bill.set("createtime", at(createtime));
        bill.set("auditdate", auditdate == null ? null : at(auditdate));
        bill.set("sourcebilltype", sourceType);
        bill.set("creator", creator);
        bill.set("auditor", auditor);
        return save(bill);
    }

    /** Pushed values of one code and period: org number -> value, ALL last. */
    static Map<String, String> pushed(String code, String period) {
        Map<String, String> out = new LinkedHashMap<>();
        for (IndicatBizArgs args : IndicatBizServiceHelper.getPushed()) {
            if (args.getIndicatCode().equals(code) && args.getPeriod().equals(period)) {
                out.put(args.getOrg().getOrgNumber(), args.getValue());
            }
        }
        return out;
    }
}
