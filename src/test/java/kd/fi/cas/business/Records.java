/*
 * Records for the tests, shared by the fixtures of every area: a clean stand-in store and
 * registry, records of an entity made from name / value pairs, entry rows, the stored record as
 * it stands now, dates and amounts.
 */
package kd.fi.cas.business;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public class Records {

    protected Records() {
    }

    public static void reset() {
        Store.reset();
        Registry.reset();
    }

    public static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A record of the entity with the given name / value pairs, saved. */
    public static DynamicObject rec(String entity, Object... pairs) {
        return save(obj(entity, pairs));
    }

    /** A record of the entity with the given name / value pairs, not saved ("id" keeps a fixed id). */
    public static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, pairs);
        return obj;
    }

    /** A new row of the owner's entry with the given name / value pairs. */
    public static DynamicObject row(DynamicObject owner, String entry, Object... pairs) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        set(row, pairs);
        return row;
    }

    public static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /** The stored record as it stands now. */
    public static DynamicObject stored(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    public static List<DynamicObject> rows(String entity, String select) {
        return QueryServiceHelper.query(entity, select, null, "id", -1);
    }

    private static void set(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
    }
}
