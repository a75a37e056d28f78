/*
 * Builds the value of a multi-select base-data field: one row per base-data object, holding it in
 * fbasedataid.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MultiBaseDataHelper {

    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String propName, DynamicObject[] baseDatas) {
        DynamicObjectCollection rows = new DynamicObjectCollection(bill.getDynamicObjectCollection(propName).getDynamicObjectType(), bill);
        for (DynamicObject baseData : baseDatas) {
            rows.addNew().set("fbasedataid", baseData);
        }
        return rows;
    }
}
