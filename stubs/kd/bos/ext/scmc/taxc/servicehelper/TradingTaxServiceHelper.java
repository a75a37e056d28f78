/*
 * Stand-in for the host platform's trading-tax service. It answers from the stand-in store: the
 * tax records (entity named by the caller, e.g. msbd_tradingtaxrecord) of business bills, found by
 * bizbillentity and bizbillid; whether trading tax is enabled for an org and bill entity, from a
 * msbd_tradingtaxsetting record (org, entity, enable); the removal of a bill's tax records.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class TradingTaxServiceHelper {

    /** Loads the referenced objects of tax records, so that a serialized record carries them. */
    public static class RefLoader {

        void load(DynamicObject obj, int depth) {
            for (String name : new ArrayList<>(obj.rawValues().keySet())) {
                Object v = obj.get(name);
                if (v instanceof DynamicObject && depth < 3) {
                    load((DynamicObject) v, depth + 1);
                } else if (v instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) v).forEach(row -> load(row, depth));
                }
            }
        }
    }

    public static DynamicObject[] getTradingTaxRecords(String bizBillEntity, Set<Object> bizBillIds, Set<Object> bizBillEntryIds,
                                                       String taxRecordEntity) {
        QFilter filter = new QFilter("bizbillentity", "=", bizBillEntity).and("bizbillid", "in", bizBillIds);
        if (bizBillEntryIds != null) {
            filter.and("bizbillentryid", "in", bizBillEntryIds);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : Query.find(taxRecordEntity, new QFilter[]{filter})) {
            out.add(Store.copy(record));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static boolean isEnableTracingTax(DynamicObject org, String billEntity, String taxRecordEntity) {
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and("entity", "=", billEntity)
                .and("enable", "=", Boolean.TRUE);
        return !Query.find("msbd_tradingtaxsetting", new QFilter[]{filter}).isEmpty();
    }

    public static RefLoader buildRefLoader() {
        return new RefLoader();
    }

    public static DataEntitySerializerOption buildSerializerOption() {
        return new DataEntitySerializerOption();
    }

    public static void loadCompleteObject(RefLoader loader, DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            loader.load(obj, 0);
        }
    }

    /** Deletes the tax records whose business bill is one of the bills. */
    public static void removeAllTaxRecords(String taxRecordEntity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("bizbillentity", "=", bill.getDataEntityType().getName())
                    .and("bizbillid", "=", bill.getPkValue());
            for (DynamicObject record : Query.find(taxRecordEntity, new QFilter[]{filter})) {
                Store.delete(taxRecordEntity, record.getPkValue());
            }
        }
    }
}
