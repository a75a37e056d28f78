/*
 * Last step of the balance report: amounts that no balance row supplied (the zero-padded
 * combinations) become 0, in the report's column layout.
 */
package kd.fi.cas.business.balancemodel.service.report;

import kd.bos.algo.DataSet;

public class DealDsService {

    private static final String[] AMOUNTS = {"fbalance", "fdebitamount", "fcreditamount", "fyearbalance",
        "fyeardebitamount", "fyearcreditamount"};

    private static final DealDsService INSTANCE = new DealDsService();

    public static DealDsService getInstance() {
        return INSTANCE;
    }

    public DataSet dealDs(DataSet ds) {
        StringBuilder select = new StringBuilder("forgid,facctid,ftype,fcurrencyid,fperiod,fperiodname,fstartdate,sumlevel");
        for (String amount : AMOUNTS) {
            select.append(",case when ").append(amount).append(" is null then 0 else ").append(amount)
                    .append(" end as ").append(amount);
        }
        return ds.select(select.toString());
    }
}
