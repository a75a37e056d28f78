/*
 * The column layout of the balance report data sets, and data sets in that layout: empty or built
 * from rows.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Every report data set is built against FIELDS, so builders and DealDsService must keep the same
 * fourteen columns in the same order.
 */
public class DealDsUtil {

    /** 余额报表列: 组织、账户、账户类型、币别、期间、期间名称、开始日期、汇总级次、余额、借贷方、本年余额及借贷方 */
    private static final Field[] FIELDS = {
        new Field("forgid", DataType.LongType), new Field("facctid", DataType.LongType),
        new Field("ftype", DataType.StringType), new Field("fcurrencyid", DataType.LongType),
        new Field("fperiod", DataType.LongType), new Field("fperiodname", DataType.StringType),
        new Field("fstartdate", DataType.DateType), new Field("sumlevel", DataType.IntegerType),
        new Field("fbalance", DataType.BigDecimalType), new Field("fdebitamount", DataType.BigDecimalType),
        new Field("fcreditamount", DataType.BigDecimalType), new Field("fyearbalance", DataType.BigDecimalType),
        new Field("fyeardebitamount", DataType.BigDecimalType), new Field("fyearcreditamount", DataType.BigDecimalType)
    };

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private DealDsUtil() {
    }

    /**
     * An empty data set that still carries the full report column layout, for callers that have no
     * rows.
     */
    public static DataSet newDs() {
        return build(java.util.Collections.emptyList());
    }

    /** 按报表列顺序的行 */
    public static DataSet build(List<Object[]> rows) {
        // Each Object[] is appended as one row, and its values must follow FIELDS position by
        // position with matching types.
        DataSetBuilder builder = Algo.create(DealDsUtil.class.getName()).createDataSetBuilder(new RowMeta(FIELDS));
        rows.forEach(builder::append);
        return builder.build();
    }
}
