/*
 * Balance report rows from the journals: one row per organization, account and currency (and per
 * period in by-period mode) with the balance the query type asks for (opening for BEGIN, else
 * closing), the debit and credit amounts of the range, and the opening balance and amounts of the
 * year so far. Balances are computed by the balance model (BalanceNewData).
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.service.balance.AbstractBalanceData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceNewData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.DealDsUtil;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * Subclasses change only source(); the ranges, the combinations and the row layout stay shared.
 */
public class ReportBalanceImpl {

    public DataSet getReportBalanceDs(BalanceQueryParam queryParam) {
        // Wraps the same rows that getBalanceValues reads into a DealDsUtil data set.
        return DealDsUtil.build(rows(queryParam));
    }

    public List<BalanceValue> getBalanceValues(BalanceQueryParam queryParam) {
        List<BalanceValue> values = new ArrayList<>(16);
        for (Object[] row : rows(queryParam)) {
            BalanceValue value = new BalanceValue();
            // The indexes follow the DealDsUtil column order: 0 org, 1 account, 2 type, 3
            // currency, 4 period, 8 balance, 9 debit, 10 credit.
            value.setOrgId((Long) row[0]);
            value.setAcctId((Long) row[1]);
            value.setAcctType((String) row[2]);
            value.setCurrencyId((Long) row[3]);
            value.setPeriodId((Long) row[4]);
            value.setBalance((BigDecimal) row[8]);
            value.setDebitAmount((BigDecimal) row[9]);
            value.setCreditAmount((BigDecimal) row[10]);
            values.add(value);
        }
        return values;
    }

    /** 余额来源 */
    protected AbstractBalanceData source() {
        // BalanceNewData is the default source; ReportBalanceBei overrides this method.
        return new BalanceNewData();
    }

    /** 报表行, 列顺序同 DealDsUtil */
    protected List<Object[]> rows(BalanceQueryParam queryParam) {
        CategoryEnum category = queryParam.getBalanceType();
        // For BANK and BEI the cash account ids are replaced by null, and for CASH the bank
        // account ids are replaced by null. Org and currency filters apply in every case.
        List<ResponseBalances> accounts = AbstractBalanceData.accounts(queryParam.getOrgIds(),
                category == CategoryEnum.BANK || category == CategoryEnum.BEI ? null : queryParam.getCashAcctIds(),
                category == CategoryEnum.CASH ? null : queryParam.getBankAcctIds(), queryParam.getCurrencyIds());
        List<Object[]> ranges = new ArrayList<>();
        // By-period mode makes one range per period with its id, name, begin date and end date.
        // Otherwise a single range carries null period id and name with the query dates.
        if (queryParam.getTimeType() == TimeTypeEnum.BYPERIOD) {
            for (DynamicObject period : periods(queryParam)) {
                ranges.add(new Object[]{period.getLong("id"), period.getString("name"), period.getDate("begindate"),
                    period.getDate("enddate")});
            }
        } else {
            ranges.add(new Object[]{null, null, queryParam.getStartDate(), queryParam.getEndDate()});
        }
        AbstractBalanceData source = source();
        List<Object[]> rows = new ArrayList<>(16);
        for (ResponseBalances account : accounts) {
            // BEI keeps only bank combinations.
            if (CategoryEnum.BEI == category && !AbstractBalanceData.BANK.equals(account.getAcctType())) {
                continue;
            }
            // One row is produced per combination and range, so two accounts over three periods
            // give six rows.
            for (Object[] range : ranges) {
                rows.add(row(source, account, range, queryParam.getBalanceQueryType()));
            }
        }
        return rows;
    }

    private Object[] row(AbstractBalanceData source, ResponseBalances account, Object[] range, BalanceQueryType queryType) {
        Date start = (Date) range[2];
        Date end = (Date) range[3];
        // Four separate calc calls run on fresh copies, because calc overwrites the row it fills.
        // orgPeriods is passed as null, and the two sources shown here do not use it.
        ResponseBalances r = source.calc(copy(account), BalanceQueryType.BALANCE, start, end, null);
        ResponseBalances amounts = source.calc(copy(account), BalanceQueryType.ACCUMULATE, start, end, null);
        Calendar year = Calendar.getInstance();
        year.setTime(start);
        // The year start is 1 January of the range's start year. Its opening balance and the
        // amounts up to end give the year-to-date columns.
        year.set(Calendar.DAY_OF_YEAR, 1);
        ResponseBalances y = source.calc(copy(account), BalanceQueryType.BEGIN, year.getTime(), end, null);
        ResponseBalances yAmounts = source.calc(copy(account), BalanceQueryType.ACCUMULATE, year.getTime(), end, null);
        // BEGIN reports the opening balance; every other query type reports the closing balance.
        BigDecimal balance = queryType == BalanceQueryType.BEGIN ? r.getBeginBalance() : r.getEndBalance();
        // sumlevel is always 0 on these rows, and the period id and name are null outside
        // by-period mode.
        return new Object[]{account.getOrgId(), account.getAcctId(), account.getAcctType(), account.getCurrencyId(),
            range[0], range[1], start, 0, balance, amounts.getDebitAmount(), amounts.getCreditAmount(),
            y.getBeginBalance(), yAmounts.getDebitAmount(), yAmounts.getCreditAmount()};
    }

    /**
     * Copies only the identifying fields, so each calc call starts from a row with no amounts set.
     */
    private static ResponseBalances copy(ResponseBalances account) {
        ResponseBalances r = new ResponseBalances();
        r.setOrgId(account.getOrgId());
        r.setAcctId(account.getAcctId());
        r.setAcctType(account.getAcctType());
        r.setCurrencyId(account.getCurrencyId());
        return r;
    }

    /** 开始期间至结束期间的同类型非调整期间 */
    private static List<DynamicObject> periods(BalanceQueryParam queryParam) {
        // Selects the periods lying from the start of periodFrom to the end of periodTo that share
        // periodFrom's period type. Adjustment periods are excluded, and the list is sorted by
        // begin date.
        DynamicObject from = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate",
                new QFilter[]{new QFilter("id", "=", queryParam.getPeriodFrom())});
        DynamicObject to = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter[]{new QFilter("id", "=", queryParam.getPeriodTo())});
        QFilter[] filters = {new QFilter("begindate", ">=", from.get("begindate")),
            new QFilter("enddate", "<=", to.get("enddate")), new QFilter("isadjustperiod", "=", "0"),
            new QFilter("periodtype", "=", from.getLong("periodtype"))};
        return QueryServiceHelper.query("bd_period", "id,name,begindate,enddate", filters, "begindate");
    }
}
