/*
 * Builds report balance datasets from raw integer codes or a BalanceQueryParam. getBalance routes
 * by data source to journal data, to bank-enterprise data, or to a split where directly connected
 * bank accounts use bank-enterprise data and the rest use journal data. When includeNullBalAsZero
 * is set, the result is left-joined onto every requested account/currency/organization
 * combination, and in by-period mode onto every period as well, so combinations with no balance
 * still appear as rows. Every path ends with the same column selection and is passed to
 * DealDsService. getJournalBalances skips all of this and returns journal values as a list.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.ReportBalanceBei;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.ReportBalanceImpl;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.AcctType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalDataSourceEnum;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;

public class ReportBalanceService {

    /**
     * Placeholder id appended to both sets in splitAcctIds, so neither the direct nor the
     * non-direct id set is ever empty.
     */
    private final static Long nullId = -111111L;

    private final static int iniSize = 16;

    private final static String LOGTIP = "ReportBalanceService:";



    private static Log log = LogFactory.getLog(ReportBalanceService.class);

    /**
     * 单例实现
     * 获取实例的唯一入口
     */
    static class Singleton {
        private static final ReportBalanceService instance =
            new ReportBalanceService();
    }

    public static ReportBalanceService getInstance() {
        return Singleton.instance;
    }


    /**
     * 查询出余额表和日记账的数据
     * @param datacource 数据源
     * @param balanceType 类型
     * @param timeType 期间类型
     * @param balanceQueryType 查询类型
     * @param startDate 启始日期
     * @param endDate 结束日期
     * @param peirodFrom 启始期间
     * @param periodTo 结束期间
     * @param cashAcctIds 现金账户ID
     * @param bankAcctIds 银行账户ID
     * @param currencyIds 币别ID
     * @param orgIds 组织IDs
     */
    public DataSet getBalances(int datacource, int balanceType, int timeType, int balanceQueryType,
        Date startDate, Date endDate, Long peirodFrom, Long periodTo, Set<Long> cashAcctIds,
        Set<Long> bankAcctIds, Set<Long> currencyIds, Set<Long> orgIds, boolean includeNullBalAsZero) throws Exception {

        // Integer codes are turned into enums by each enum's getEnum before any query runs.
        BalanceQueryParam queryParam =
            buildParam(datacource, balanceType, timeType, balanceQueryType, startDate, endDate,
                peirodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds, includeNullBalAsZero);
        return getBalances(queryParam);
    }

    /**
     * 查询出余额表和日记账的数据
     * @param datacource 数据源
     * @param balanceType 类型
     * @param timeType 期间类型
     * @param balanceQueryType 查询类型
     * @param startDate 启始日期
     * @param endDate 结束日期
     * @param peirodFrom 启始期间
     * @param periodTo 结束期间
     * @param cashAcctIds 现金账户ID
     * @param bankAcctIds 银行账户ID
     * @param currencyIds 币别ID
     * @param orgIds 组织IDs
     */
    public DataSet getBalances(int datacource, int balanceType, int timeType, int balanceQueryType,
                             Date startDate, Date endDate, Long peirodFrom, Long periodTo, Set<Long> cashAcctIds,
                             Set<Long> bankAcctIds, Set<Long> currencyIds, Set<Long> orgIds) throws Exception {
        // Keeps the older signature working by defaulting includeNullBalAsZero to false, which
        // means no zero padding.
        return getBalances(datacource, balanceType, timeType, balanceQueryType, startDate, endDate,
                peirodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds, false);
    }


    public DataSet getBalances(BalanceQueryParam queryParam) throws Exception {
        log.info("{}ReportBalanceService.getBalances:{}.", LOGTIP, queryParam.toString());
        // The id sets are captured before getBalance runs. In the DIRECTACCT case getBalance
        // overwrites the parameter's bank account ids with the direct subset, and the padding
        // below needs the original full set.
        Set<Long> acctIds = queryParam.getBankAcctIds();
        Set<Long> ccyIds = queryParam.getCurrencyIds();
        Set<Long> cashAcctIds = queryParam.getCashAcctIds();
        DataSet ds = getBalance(queryParam);
        if (queryParam.isIncludeNullBalAsZero()) {
            Set<Long> orgIds = queryParam.getOrgIds();
            // Yields one row per bank account and currency pair that passes both the account
            // filter and the currency filter.
            DataSet bankAcctDS = getBankAcctCcyDS(acctIds, ccyIds);
            DataSet bankAcctOrgDs = getBankAcctUseOrgDS(acctIds, orgIds);
            DataSet cashAcctCcyOrgDS = getCashAcctCcyOrgDS(cashAcctIds, ccyIds);
            // The join on account id expands each account/currency pair across every requested
            // organization allowed to use that account. A bank account with no such organization
            // drops out. The literal ftype '2' for bank and '1' for cash is one of the join keys
            // against balance rows.
            DataSet bankAcctCcyOrgDS = bankAcctDS.join(bankAcctOrgDs)
                    .on("facctid", "facctid")
                    .select(new String[]{"facctid", "fcurrencyid", "forgid", "'2' as ftype"})
                    .finish();
            // Cash accounts take their organization from their own org field, not from use rights,
            // so they need no separate organization join.
            cashAcctCcyOrgDS = cashAcctCcyOrgDS.select(new String[]{"facctid", "fcurrencyid", "forgid", "'1' as ftype"});
            DataSet allAccDS = bankAcctCcyOrgDS.union(cashAcctCcyOrgDS);
            // In by-period mode, a constant field "1" on both sides turns the left join into a
            // cross product. For example, 3 account rows and 4 periods give 12 rows, each then
            // matched to a balance by organization, account, currency, period and type.
            if(queryParam.getTimeType() == TimeTypeEnum.BYPERIOD) {
                DataSet periodDS = getPeriodDS(queryParam);
                String tmpField = "temp_joinfield";
                periodDS = periodDS.addField("1", tmpField);
                allAccDS = allAccDS.addField("1", tmpField);
                allAccDS = allAccDS.leftJoin(periodDS)
                        .on(tmpField, tmpField)
                        .select(new String[]{"facctid", "fcurrencyid", "forgid", "ftype", "fperiod", "fperiodname"})
                        .finish();
                // A left join keeps combinations with no balance row; their amount columns come
                // from the right side and stay null.
                ds = allAccDS.leftJoin(ds)
                        .on("forgid", "forgid")
                        .on("facctid", "facctid")
                        .on("fcurrencyid", "fcurrencyid")
                        .on("fperiod", "fperiod")
                        .on("ftype", "ftype")
                        .select(new String[]{"facctid", "fcurrencyid ", "forgid", "ftype", "fperiod", "fperiodname"},
                                new String[]{"fstartdate", "fcurrencyid as fcurrencyid_right", "sumlevel", "fbalance", "fdebitamount", "fcreditamount",
                                        "fyearbalance", "fyeardebitamount", "fyearcreditamount"})
                        .finish();
            } else {
                // Without periods, the period columns come from the balance side, so padded rows
                // have null period data as well as null amounts.
                ds = allAccDS.leftJoin(ds)
                        .on("forgid", "forgid")
                        .on("facctid", "facctid")
                        .on("fcurrencyid", "fcurrencyid")
                        .on("ftype", "ftype")
                        .select(new String[]{"facctid", "fcurrencyid ", "forgid", "ftype"},
                                new String[]{"fperiod", "fperiodname", "fstartdate", "fcurrencyid as fcurrencyid_right", "sumlevel", "fbalance", "fdebitamount",
                                        "fcreditamount", "fyearbalance", "fyeardebitamount", "fyearcreditamount"})
                        .finish();
            }
        }
        // Runs on both padded and unpadded results, so the column layout passed to DealDsService
        // is the same either way. Only sumlevel is forced to 0 when null; the amount columns are
        // passed through unchanged.
        ds = ds.select("forgid,facctid,ftype, fcurrencyid,fperiod,fperiodname, fstartdate, case when  sumlevel is null then 0 else sumlevel end as sumlevel,"
            + "fbalance,fdebitamount,fcreditamount,fyearbalance,fyeardebitamount,fyearcreditamount");

        //进行数据转化
        return DealDsService.getInstance().dealDs(ds);
    }

    /**
     * 获取期间列表
     * @return
     */
    private static DataSet getPeriodDS(BalanceQueryParam queryParam) {
        Long fromPeriodId = queryParam.getPeriodFrom();
        Long toPeriodId = queryParam.getPeriodTo();
        // Both period ids must resolve to a row, since the results are dereferenced without a null
        // check.
        DynamicObject startPeriod = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate,enddate", new QFilter[]{new QFilter("id", "=", fromPeriodId)});
        DynamicObject toPeriod = QueryServiceHelper.queryOne("bd_period", "periodtype,begindate,enddate", new QFilter[]{new QFilter("id", "=", toPeriodId)});
        // Keeps periods starting on or after the first period's begin date and ending on or before
        // the last period's end date. Only rows with isadjustperiod "0" and the same period type
        // as the first period qualify.
        QFilter[] filters = new QFilter[]{new QFilter("begindate", ">=", startPeriod.get("begindate")), new QFilter("enddate", "<=",
                toPeriod.get("enddate")), new QFilter("isadjustperiod", "=", "0"), new QFilter("periodtype", "=", startPeriod.getLong("periodtype"))};
        return QueryServiceHelper.queryDataSet("query_bd_period", "bd_period", "id as fperiod, name as fperiodname", filters, null);
    }

    /**
     * 获取账户与币别DataSet
     * @param acctIds
     * @param ccyIds
     * @return
     */
    private DataSet getBankAcctCcyDS(Set<Long> acctIds, Set<Long> ccyIds) {
        QFilter accQF = new QFilter("id", "in", acctIds);
        accQF.and(new QFilter("currency.fbasedataid", "in", ccyIds));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountbanks", "id as facctid,currency.fbasedataid as fcurrencyid", accQF.toArray(), null);
    }

    /**
     * 获取现金账户、币别与组织DataSet
     * @param acctIds
     * @param ccyIds
     * @return
     */
    private DataSet getCashAcctCcyOrgDS(Set<Long> acctIds, Set<Long> ccyIds) {
        QFilter accQF = new QFilter("id", "in", acctIds);
        accQF.and(new QFilter("currency.fbasedataid", "in", ccyIds));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_accountcash", "id as facctid,currency.fbasedataid as fcurrencyid, org.id as forgid", accQF.toArray(), null);
    }

    /**
     * 获取账户和使用组织的dataSet
     * @param acctIds
     * @param orgIds
     * @return
     */
    private static DataSet getBankAcctUseOrgDS(Set<Long> acctIds, Set<Long> orgIds) {
        // Rows are appended only for use organizations that are also in the requested organization
        // set.
        Map<Long, Set<Long>> accUseOrgs = AccountBankHelper.getUserAuthorityOrgsByAccIds(acctIds);
        List<Field> fields = new ArrayList<>(2);
        fields.add(new Field("forgid", DataType.LongType));
        fields.add(new Field("facctid", DataType.LongType));
        DataSetBuilder accBuilder = Algo.create("createDataSetBuilder").createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        for (Map.Entry<Long, Set<Long>> accUseOrg : accUseOrgs.entrySet()) {
            Long accId = accUseOrg.getKey();
            Set<Long> userOrgIds = accUseOrg.getValue();
            Object[] row = new Object[2];
            for (Long orgId : userOrgIds) {
                if (orgIds.contains(orgId)) {
                    row[0] = orgId;
                    row[1] = accId;
                    accBuilder.append(row);
                }
            }
        }
        return accBuilder.build();
    }

    /**
     * 日记账根据条件获取余额
     * @param datacource 数据源
     * @param balanceType 类型
     * @param timeType 期间类型
     * @param balanceQueryType 查询类型
     * @param startDate 启始日期
     * @param endDate 结束日期
     * @param peirodFrom 启始期间
     * @param periodTo 结束期间
     * @param cashAcctIds 现金账户ID
     * @param bankAcctIds 银行账户ID
     * @param currencyIds 币别ID
     * @param orgIds 组织IDs
     *
     */
    public List<BalanceValue> getJournalBalances(int datacource, int balanceType, int timeType, int balanceQueryType,
        Date startDate, Date endDate, Long peirodFrom, Long periodTo, Set<Long> cashAcctIds,
        Set<Long> bankAcctIds, Set<Long> currencyIds, Set<Long> orgIds) throws Exception {

        // Always uses the journal implementation whatever datacource says, and never pads missing
        // balances.
        BalanceQueryParam queryParam =
            buildParam(datacource, balanceType, timeType, balanceQueryType, startDate, endDate,
                peirodFrom, periodTo, cashAcctIds, bankAcctIds, currencyIds, orgIds, false);

        return new ReportBalanceImpl().getBalanceValues(queryParam);

    }

    /**
     * 统一调用方法
     * @param queryParam
     * @return
     */
    private DataSet getBalance(BalanceQueryParam queryParam) throws Exception {
        log.info("{}ReportBalanceService.getBalance.", LOGTIP);
        //数据源分类获取数据
        switch (queryParam.getDataSource()) {
            //日记账
            case JOURNAL:
                // Each call creates a new implementation object, so no query state carries over
                // between calls.
                return new ReportBalanceImpl().getReportBalanceDs(queryParam);
            case BEI:
                //将balancetype 重新赋值为bei，按银企余额取数
                queryParam.setBalanceType(CategoryEnum.BEI);

                return new ReportBalanceBei().getReportBalanceDs(queryParam);
            case DIRECTACCT:
                // The order matters here. Journal data is fetched first with the non-direct ids
                // and the original balance type. Only then are the type switched to BEI and the
                // ids replaced with the direct subset for the bank-enterprise query. Both calls
                // leave their changes on queryParam.
                AcctType acctype = splitAcctIds(queryParam);
                //第一阶段取非直联账户的日记账数据
                queryParam.setBankAcctIds(acctype.getNoDirectIds());
                DataSet jou_Bal_noDirect = new ReportBalanceImpl().getReportBalanceDs(queryParam);
                //直联账户将balancetype 重新赋值为bei，按银企余额取数
                queryParam.setBalanceType(CategoryEnum.BEI);

                queryParam.setBankAcctIds(acctype.getDirectIds());
                DataSet bei_Bal_Direct = new ReportBalanceBei().getReportBalanceDs(queryParam);
                //合并日记账/银行账数据源
                jou_Bal_noDirect = jou_Bal_noDirect.union(bei_Bal_Direct);
                return jou_Bal_noDirect;
            default:
                break;
        }
        // Only reached when the data source matches no case, which returns an empty dataset.
        log.info("{}ReportBalanceService.getBalance.end.", LOGTIP);
        return DealDsUtil.newDs();
    }

    /**
     * 获取直联账户
     * @return
     */
    private AcctType splitAcctIds(BalanceQueryParam queryParam) {
        AcctType returns = new AcctType();
        log.info("{}ReportBalanceService.splitAcctIds.", LOGTIP);
        // For any other data source, an AcctType with no ids set is returned.
        if(queryParam.getDataSource() == BalDataSourceEnum.DIRECTACCT) {
            DynamicObjectCollection accts =
                    QueryServiceHelper.query("am_accountbank", "id,finorgtype,issetbankinterface",
                            new QFilter[] {new QFilter("id", "in", queryParam.getBankAcctIds())});
            Set<Long> directIds = new HashSet<>(iniSize);
            Set<Long> noDirectIds = new HashSet<>(iniSize);
            for (DynamicObject acct : accts) {
                Long id = acct.getLong("id");
                String finorgtype = acct.getString("finorgtype");
                boolean issetbankinterface = acct.getBoolean("issetbankinterface");
                // An account counts as direct when finorgtype is "1" or "3", or when
                // issetbankinterface is true. Requested ids missing from am_accountbank land in
                // neither set.
                if ("1".equals(finorgtype) || "3".equals(finorgtype) || issetbankinterface) {
                    directIds.add(id);
                } else {
                    noDirectIds.add(id);
                }
            }
            directIds.add(nullId);
            noDirectIds.add(nullId);
            returns.setDirectIds(directIds);
            returns.setNoDirectIds(noDirectIds);
        }
        return returns;
    }

    /**
     * 构建查询参数器
     * @param datacource
     * @param balanceType
     * @param timeType
     * @param balanceQueryType
     * @param startDate
     * @param endDate
     * @param peirodFrom
     * @param periodTo
     * @param cashAcctIds
     * @param bankAcctIds
     * @param currencyIds
     * @param orgIds
     * @return
     */
    private BalanceQueryParam buildParam(int datacource, int balanceType, int timeType, int balanceQueryType,
        Date startDate, Date endDate, Long peirodFrom, Long periodTo, Set<Long> cashAcctIds,
        Set<Long> bankAcctIds, Set<Long> currencyIds, Set<Long> orgIds, boolean includeNullBalAsZero) {
        BalanceQueryParam queryParam = new BalanceQueryParam();
        // A plain field-by-field copy; no validation or defaulting happens here beyond the enum
        // lookups.
        queryParam.setDataSource(BalDataSourceEnum.getEnum(datacource));
        queryParam.setBalanceQueryType(BalanceQueryType.getEnum(balanceQueryType));
        queryParam.setBalanceType(CategoryEnum.getEnum(balanceType));
        queryParam.setBankAcctIds(bankAcctIds);
        queryParam.setCashAcctIds(cashAcctIds);
        queryParam.setCurrencyIds(currencyIds);
        queryParam.setEndDate(endDate);
        queryParam.setOrgIds(orgIds);
        queryParam.setPeriodFrom(peirodFrom);
        queryParam.setPeriodTo(periodTo);
        queryParam.setStartDate(startDate);
        queryParam.setTimeType(TimeTypeEnum.getEnum(timeType));
        queryParam.setIncludeNullBalAsZero(includeNullBalAsZero);
        return queryParam;
    }

}
