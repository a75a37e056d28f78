/*
 * The example start, beside the host stand-in: it does the host's part for one job. It puts a few
 * orgs, users and payment / receipt bills into the stand-in store, sets pending periods in the
 * indicator-service stand-in, runs ValueIndicatorStatTask as the scheduler does, and prints what
 * the task pushed and which schedule codes it disabled.
 */
package kd.bos.standin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.valueindicator.ValueIndicatorStatTask;

public class ValueIndicatorTry {

    public static void main(String[] args) {
        DynamicObject east = base("bos_org", "1001", "East company");
        DynamicObject south = base("bos_org", "1002", "South company");
        DynamicObject clerk = base("bos_user", "clerk", "Clerk");
        DynamicObject manager = base("bos_user", "manager", "Manager");
        bill("cas_paybill", east, "C", "2021-02-03T09:00", "2021-02-03T11:30", "ap_payapply", clerk, manager);
        bill("cas_paybill", east, "D", "2021-02-04T10:00", "2021-02-05T10:00", " ", clerk, clerk);
        bill("cas_paybill", south, "C", "2021-02-08T08:00", "2021-02-08T09:00", "ap_payapply", manager, clerk);
        bill("cas_recbill", south, "C", "2021-02-09T08:00", "2021-02-09T16:00", " ", clerk, manager);
        for (String code : new String[]{"docs_cr_source_payment_m", "docs_cr_payment_m",
                "approval_timeliness_payment_m", "approval_timeliness_receiving_m", "docs_add_payment_m"}) {
            IndicatBizServiceHelper.setPendingPeriods(code, "2021-02");
        }

        new ValueIndicatorStatTask().execute(RequestContext.get(), new HashMap<>());

        System.out.println("pushed:");
        IndicatBizServiceHelper.getPushed().forEach(v -> System.out.println("  " + v));
        System.out.println("disabled: " + IndicatBizServiceHelper.getDisabled());
    }

    private static DynamicObject base(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static void bill(String entity, DynamicObject org, String status, String created, String audited,
                             String sourceType, DynamicObject creator, DynamicObject auditor) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", org);
        bill.set("billstatus", status);
        bill.set("bizdate", date(created.substring(0, 10) + "T00:00"));
        bill.set("createtime", date(created));
        bill.set("auditdate", date(audited));
        bill.set("sourcebilltype", sourceType);
        bill.set("creator", creator);
        bill.set("auditor", auditor);
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static Date date(String text) {
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
    }
}
