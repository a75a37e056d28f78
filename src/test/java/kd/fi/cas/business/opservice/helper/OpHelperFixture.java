/*
 * Records for the operation-helper tests: records put into the stand-in store by name / value
 * pairs, entry rows and cash parameters.
 */
package kd.fi.cas.business.opservice.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

final class OpHelperFixture {

    private OpHelperFixture() {
    }

    static void reset() {
        Store.reset();
        Registry.reset();
    }

    static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A record of the entity with the given name / value pairs, saved. */
    static DynamicObject rec(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, pairs);
        return obj;
    }

    static DynamicObject row(DynamicObject owner, String entry, Object... pairs) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        set(row, pairs);
        return row;
    }

    /** A cash parameter of the org (app cas). */
    static void param(DynamicObject org, String key, Object value) {
        rec("bos_sysparameter", "appid", "cas", "orgid", org.getLong("id"), "key", key, "value", value);
    }

    /** The stored record, read again. */
    static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    private static void set(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
    }
}
