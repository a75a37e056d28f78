/*
 * Stand-in for the host platform's cross-tenant push (conversion of bills into another tenant).
 * The conversion engine is not rebuilt: a bill becomes a bill of the target entity with the same
 * fields, references mapped to the target tenant's records of the same number, transbillid set to
 * the source bill id and e_transentryid on each entry row to the source row id, status A, a new id
 * given at once (a bill pushed before keeps the id of its earlier target). On the
 * target tenant the cross-tenant save plug-ins registered for the target entity
 * (Registry.plugin(SAVE_PLUGINS + entity, supplier or instance)) run before and after the save,
 * the bills are saved and the links recorded.
 */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Ref;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.bos.standin.Tenants;

public class CtBillPushServiceHelper {

    public static final String SAVE_PLUGINS = "ctbotp.save.";

    public static OperationResult push(String ruleId, CtsyTenant sTenant, CtsyTenant tTenant, String sEntityKey,
                                       String tEntityKey, List<Long> sBillIds) {
        Registry.record("ctbotp/push", ruleId, sTenant, tTenant, sEntityKey, tEntityKey, sBillIds);
        List<DynamicObject> sources = Tenants.call(sTenant, () -> {
            List<DynamicObject> out = new ArrayList<>();
            for (Long id : sBillIds) {
                DynamicObject bill = Store.get(sEntityKey, id);
                if (bill != null) {
                    byNumber(bill);
                    out.add(bill);
                }
            }
            return out;
        });
        return Tenants.call(tTenant, () -> save(sTenant, tTenant, sEntityKey, tEntityKey, sources));
    }

    private static OperationResult save(CtsyTenant sTenant, CtsyTenant tTenant, String sEntityKey, String tEntityKey,
                                        List<DynamicObject> sources) {
        OperationResult result = new OperationResult();
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject target = Store.newObject(tEntityKey);
            copy(source, target, true);
            target.set("transbillid", String.valueOf(source.getPkValue()));
            target.set("billstatus", "A");
            for (Tenants.Link l : Tenants.links()) {
                if (l.source.equals(sTenant) && l.sEntityKey.equals(sEntityKey) && l.target.equals(tTenant)
                        && l.tEntityKey.equals(tEntityKey) && l.sBillId.equals(source.getPkValue())) {
                    target.set("id", l.tBillId);
                }
            }
            if (target.getLong("id") == 0L) {
                target.set("id", DB.genGlobalLongId());
            }
            targets.add(target);
        }
        List<ICtSavePlugIn> plugins = new ArrayList<>();
        for (Object p : Registry.plugins(SAVE_PLUGINS + tEntityKey)) {
            plugins.add((ICtSavePlugIn) (p instanceof Supplier ? ((Supplier<?>) p).get() : p));
        }
        Set<Long> saved = new LinkedHashSet<>();
        try {
            for (ICtSavePlugIn plugin : plugins) {
                plugin.beforeSave(new BeforeSaveEventArgs(targets));
            }
            for (int i = 0; i < targets.size(); i++) {
                SaveServiceHelper.save(new DynamicObject[]{targets.get(i)});
                Long targetId = (Long) targets.get(i).getPkValue();
                Tenants.link(sTenant, sEntityKey, (Long) sources.get(i).getPkValue(), tTenant, tEntityKey, targetId);
                saved.add(targetId);
            }
        } catch (RuntimeException e) {
            result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
            result.setMessage(e.getMessage());
            return result;
        }
        for (ICtSavePlugIn plugin : plugins) {
            plugin.afterTargetBillOperation(new AfterTargetBillOperationEventArgs(saved));
        }
        result.getSuccessPkIds().addAll(saved);
        return result;
    }

    /** On the source tenant: each reference becomes a bare record of its entity holding its number. */
    private static void byNumber(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(CtBillPushServiceHelper::byNumber);
            } else if (v instanceof Ref || v instanceof DynamicObject) {
                DynamicObject ref = v instanceof Ref ? ((Ref) v).resolve() : (DynamicObject) v;
                DynamicObject bare = null;
                if (ref != null) {
                    bare = new DynamicObject(ref.getDataEntityType());
                    bare.set("number", ref.getString("number"));
                }
                e.setValue(bare);
            }
        }
    }

    /** On the target tenant: the fields, entry rows as new rows, references to the local record by number. */
    private static void copy(DynamicObject from, DynamicObject to, boolean header) {
        from.rawValues().forEach((name, v) -> {
            if ("id".equals(name)) {
                return;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject newRow = rows.addNew();
                    copy(row, newRow, false);
                    if (header) {
                        newRow.set("e_transentryid", String.valueOf(row.getPkValue()));
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject bare = (DynamicObject) v;
                DynamicObject local = null;
                for (DynamicObject r : Store.records(bare.getDataEntityType().getName())) {
                    if (bare.getString("number").equals(r.getString("number"))) {
                        local = Store.copy(r);
                    }
                }
                to.set(name, local);
            } else {
                to.set(name, v);
            }
        });
    }
}
