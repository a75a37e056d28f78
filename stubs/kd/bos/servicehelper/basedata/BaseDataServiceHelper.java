/*
 * Stand-in for the host platform's base-data service: the exchange rate of a rate table. Rates are
 * stand-in store records of bd_exrate (exratetable, orgcur = source currency, cur = target
 * currency, excval = rate, effdate, indirect = indirect quotation); the one in force on the date
 * is the latest effective on or before it. No rate gives an empty map. The base data an org may
 * use: every stored record of the entity that passes the filter (the stand-in shares all base
 * data with every org).
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** exchangeRate: the rate; quoteType: true for an indirect quotation. */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long destCurrencyId, long exrateTableId,
                                                         Date date) {
        Map<String, Object> out = new HashMap<>();
        QFilter filter = new QFilter("exratetable", "=", exrateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", destCurrencyId);
        if (date != null) {
            filter.and("effdate", "<=", date);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,indirect,effdate",
                new QFilter[]{filter}, "effdate desc", 1);
        if (!rates.isEmpty()) {
            DynamicObject rate = rates.get(0);
            out.put("exchangeRate", rate.getBigDecimal("excval"));
            out.put("quoteType", rate.getBoolean("indirect"));
        }
        return out;
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter});
    }

    /** The records themselves (entries included), by id. */
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter,
                                                                   String selectFields) {
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter[]{filter});
    }

    /** The rate in force from the source to the target currency; null when the table has none. */
    public static BigDecimal getExchangeRate(long exrateTableId, long srcCurrencyId, long destCurrencyId,
                                             String convertMode, Date date) {
        return (BigDecimal) getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTableId, date).get("exchangeRate");
    }
}
