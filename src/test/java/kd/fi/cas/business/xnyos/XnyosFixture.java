/*
 * A group of two tenants for the cross-tenant transfer tests: the main (ERP) tenant "main"/1, where
 * a test starts logged in, and the sub-tenant "sub"/2, each with its own stand-in store. Both know
 * the group's tenants; the main tenant's org S01 belongs to the sub-tenant, which has its own S01.
 * The convert plug-in is registered for the pushed bills and every tenant answers the operation API.
 */
package kd.fi.cas.business.xnyos;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.service.ctbotp.service.CtBillPushServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.bos.standin.Tenants;
import kd.fi.cas.business.Records;
import kd.fi.cas.business.xnyos.service.BillTransDoOpApiImpl;
import kd.fi.cas.business.xnyos.service.EC.BillTransOperateService;

public final class XnyosFixture extends Records {

    public static final CtsyTenant MAIN = new CtsyTenant("main", 1L);
    public static final CtsyTenant SUB = new CtsyTenant("sub", 2L);
    public static DynamicObject mainOrg;
    public static DynamicObject subOrg;
    public static DynamicObject subOrgInSub;

    private XnyosFixture() {
    }

    @SuppressWarnings("unchecked")
    public static void reset() {
        Store.reset();
        Registry.reset();
        RequestContext.get().setTenantId(MAIN.getTenantId());
        RequestContext.get().setAccountId("1");
        mainOrg = base("bos_org", "M01");
        subOrg = base("bos_org", "S01");
        tenant(MAIN, true, null);
        tenant(SUB, false, subOrg);
        Tenants.run(SUB, () -> {
            subOrgInSub = base("bos_org", "S01");
            tenant(MAIN, true, null);
            tenant(SUB, false, null);
        });
        for (String entity : new String[]{"cas_paybill", "cas_recbill", "cas_paychgbill"}) {
            Registry.plugin(CtBillPushServiceHelper.SAVE_PLUGINS + entity,
                    (Supplier<ICtSavePlugIn>) BillTransXnyosConvertPlugin::new);
        }
        Tenants.api(BillTransOperateService.DO_OP_API, p -> BillTransDoOpApiImpl.doOp((String) p.get("entityKey"),
                (String) p.get("operateKey"), (List<Long>) p.get("ids")));
    }

    public static DynamicObject base(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        return save(obj);
    }

    /** A ctsy_tenant record: main tenants are ERP tenants; org (if any) belongs to the tenant. */
    public static DynamicObject tenant(CtsyTenant t, boolean isMain, DynamicObject org) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        obj.set("tenantid", t.getTenantId());
        obj.set("accountid", String.valueOf(t.getAccountId()));
        obj.set("enable", "1");
        obj.set("ismain", isMain);
        obj.set("iserp", isMain);
        if (org != null) {
            obj.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        }
        return save(obj);
    }

    /** A cas_billtransset of a side; each op row: {opkey, onlyvalid, push, targetop}. */
    public static DynamicObject setting(String billType, boolean isMain, boolean async, Object[]... ops) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cas_billtransset");
        obj.set("billtype", billType);
        obj.set("ismain", isMain);
        obj.set("enable", "1");
        obj.set("orgfield", "org");
        obj.set("ruleid", "rule-" + billType);
        obj.set("async", async);
        DynamicObjectCollection rows = obj.getDynamicObjectCollection("entryentity");
        for (Object[] op : ops) {
            DynamicObject row = rows.addNew();
            row.set("opkey", op[0]);
            row.set("onlyvalid", op[1]);
            row.set("push", op[2]);
            row.set("targetop", op[3]);
        }
        return save(obj);
    }

    public static DynamicObject bill(String entity, DynamicObject org, String billno, String status) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("org", org);
        obj.set("billno", billno);
        obj.set("billstatus", status);
        return obj;
    }

    public static <T> T in(CtsyTenant tenant, Supplier<T> work) {
        return Tenants.call(tenant, work);
    }

    /** The one bill of the entity that came from the source bill, in the current tenant. */
    public static DynamicObject target(String entity, Object sourceId) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("transbillid", "=", String.valueOf(sourceId))});
    }

    public static int licenceAsks() {
        return Registry.calls("license/checkGrayLicense").size();
    }
}
