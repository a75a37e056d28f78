/*
 * Stand-in for the host platform's ORM entry point: queries go to the stand-in store.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy);
    }
}
