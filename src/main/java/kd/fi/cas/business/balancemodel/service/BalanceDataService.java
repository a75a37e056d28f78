/*
 * Fetches opening, closing, cumulative or combined balances for a list of request parameters by
 * picking one of three sources per request: bank-enterprise balances, the old balance table or the
 * new balance model. The fiscal periods for every requested organization are loaded once, over the
 * widest date span found across all requests. They are turned into shared per-period and
 * per-organization lists. Those lists are then passed to every per-request call, so period lookup
 * cost does not grow with the number of requests.
 */
package kd.fi.cas.business.balancemodel.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.balance.BalanceBei;
import kd.fi.cas.business.balancemodel.service.balance.BalanceNewData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceOldData;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.pojo.DateOrgPeriod;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;

public class BalanceDataService {

    private static Log logger = LogFactory.getLog(BalanceDataService.class);

    /**
     * 单例实现 报表取数服务
     * 统一对外借口
     */
    static class Singleton {
        /**
         * Holder-class idiom: the JVM creates the instance when Singleton is first touched, which
         * happens on the first getInstance call, and class initialization makes that creation
         * thread-safe without locks.
         */
        private static final BalanceDataService instance = new BalanceDataService();
    }

    public static BalanceDataService getInstance() {
        return Singleton.instance;
    }


    /**
     * @param balParams 查询条件参数
     * @param queryType 期初、期末、累计、余额（期末和期初）
     * @return
     */
    public List<ResponseBalances> getBalances(List<RequestBalanceParameter> balParams, BalanceQueryType queryType) throws Exception {

        List<ResponseBalances> returns = new ArrayList<>(16);
        try {
            //获取数据的来源：true：新余额表， false：老余额表
            boolean useBalance = ExtendConfigHelper.useBalanceModel();

            BalanceOldData oldCls = new BalanceOldData();
            BalanceNewData newCls = new BalanceNewData();
            BalanceBei beiCls = new BalanceBei();

            // Must run before the loop: the period lists built here are shared by all requests
            // instead of being queried per request.
            Map<Long, List<DynamicObject>> orgPeriodsStartMap = getOrgPeriodMap(balParams);

            List<OrgPeriod> orgPeriods = new ArrayList<>(10);
            List<DateOrgPeriod> dateOrgPeriods = new ArrayList<>(10);
            delOrgPeriod(orgPeriodsStartMap, orgPeriods, dateOrgPeriods);

            for (RequestBalanceParameter balParam : balParams) {
                // Overwrites whatever the caller put in this flag, so the configuration read above
                // always decides between old and new tables.
                balParam.setOldBalance(!useBalance);
                //获取银企联余额
                if (balParam.getType() == BalanceType.BEI.getValue()) {
                    // BEI requests go to the bank-enterprise source whatever the old/new setting
                    // says; that setting only matters for journal requests.
                    returns.addAll(beiCls.getBalances(balParam, queryType, orgPeriods, dateOrgPeriods));
                } else {
                    //获取日记账余额
                    if (balParam.isOldBalance()) {
                        returns.addAll(oldCls.getBalances(balParam, queryType, orgPeriods, dateOrgPeriods));
                    } else {
                        returns.addAll(newCls.getBalances(balParam, queryType, orgPeriods, dateOrgPeriods));
                    }
                }
            }
            return returns;
        } catch (Exception e) {
            logger.error(e);
            // Business exceptions keep their own message. Any other failure is logged and replaced
            // by a generic message that carries the request trace id, so the log entry can be
            // located.
            if (e instanceof KDBizException) {
                throw e;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("报表查询发生异常，请联系管理员查看日志“traceId:%1$s”。", "BalanceDataService_1", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
        }
    }


    /**
     * 处理成OrgPeriod,DateOrgPeriodList
     * @param orgPeriodsStartMap
     * @param orgPeriods
     * @param dateOrgPeriods
     */
    private void delOrgPeriod(Map<Long, List<DynamicObject>> orgPeriodsStartMap, List<OrgPeriod> orgPeriods, List<DateOrgPeriod> dateOrgPeriods) {
        // For each organization, emits one OrgPeriod per period and one DateOrgPeriod spanning the
        // earliest begindate to the latest enddate of its periods. For example, periods covering
        // days 1–31 and 32–59 yield a span of days 1 to 59. Organizations with a null or empty
        // period list produce nothing.
        for (Map.Entry<Long, List<DynamicObject>> orgPeriodsStart : orgPeriodsStartMap.entrySet()) {
            Long orgId = orgPeriodsStart.getKey();
            List<DynamicObject> periods = orgPeriodsStart.getValue();
            Date[] dates = {null, null};
            if (periods == null || periods.size() == 0) {
                continue;
            }
            for (DynamicObject period : periods) {
                OrgPeriod orgPeriod = new OrgPeriod(orgId, period);
                orgPeriods.add(orgPeriod);
                Date startDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                Date miniDate = dates[0];
                Date maxDate = dates[1];
                if (miniDate == null || miniDate.getTime() > startDate.getTime()) {
                    miniDate = startDate;
                }
                if (maxDate == null || maxDate.getTime() < endDate.getTime()) {
                    maxDate = endDate;
                }
                dates[0] = miniDate;
                dates[1] = maxDate;
            }
            DateOrgPeriod dateOrgPeriod = new DateOrgPeriod(orgId, periods, dates[0], dates[1]);
            dateOrgPeriods.add(dateOrgPeriod);
        }
    }

    /**
     * Every request must carry non-null start and end dates, since both are dereferenced. With
     * requests spanning days 5–20 and 3–28, the combined span becomes days 3 to 28. Duplicate
     * organization ids across requests collapse in the set, so PeriodHelper is called once with
     * distinct ids.
     */
    private Map<Long, List<DynamicObject>> getOrgPeriodMap(List<RequestBalanceParameter> balParams) {
        Set<Long> allOrgIds = new HashSet<>(balParams.size());
        Date[] dateStartEnd = {null, null};
        for (RequestBalanceParameter balParam : balParams) {
            allOrgIds.addAll(balParam.getOrgIds());
            Date startDate = balParam.getStartDate();
            Date endDate = balParam.getEndDate();

            Date sDate = dateStartEnd[0];
            Date eDate = dateStartEnd[1];

            if (sDate == null || sDate.getTime() > startDate.getTime()) {
                sDate = startDate;
            }
            if (eDate == null || eDate.getTime() < endDate.getTime()) {
                eDate = endDate;
            }
            dateStartEnd[0] = sDate;
            dateStartEnd[1] = eDate;
        }

        return PeriodHelper.getPeriodByOrgDate(new ArrayList<>(allOrgIds), dateStartEnd[0], dateStartEnd[1]);
    }


}
