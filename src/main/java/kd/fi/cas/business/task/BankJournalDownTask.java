/*
 * Runs a scheduled download of bank transaction details, either for the one account given in the
 * "bankaccountnumber" parameter or for every scheduled account that is still eligible. The account
 * parameter arrives as a JSON string whose "id" field selects a single account. The
 * "schedule_cycle" parameter sets how many days back the eligibility check and the download reach.
 * The ids and the period are passed to BankJournalDownloadSchedule, and any failure there is
 * rethrown as a system-error KDException.
 */
package kd.fi.cas.business.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.schedule.BankJournalDownloadSchedule;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 银行交易明细下载调度服务
 */
public class BankJournalDownTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(BankJournalDownTask.class);
    /**
     * 账户
     */
    private final static String ACCOUNT_BANK = "bankaccountnumber";
    /**
     * 账户ID
     */
    private final static String ACCOUNT_BANK_ID = "id";
    /**
     * 账户IDs的初始长度
     */
    private final static int INIT_CAPACITY = 100;
    /**
     * 执行周期
     */
    private final static String EXECUTE_PERIOD = "schedule_cycle";
    /**
     * 默认执行周期：0天
     */
    private final static String EXECUTE_PERIOD_ZERO = "0";

    private final static String IS_BANK_INTERFACE = "issetbankinterface";

    /**
     * 银企互联
     */
    private final static String BANK_INTERFACE = "1";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String accountBank = (String) map.get("bankaccountnumber");
        // When the parameter is absent or does not parse to a non-empty object, accountBankId
        // stays null and the task falls back to querying all scheduled accounts.
        JSONObject jsonObject = JSONObject.parseObject(accountBank);
        Long accountBankId = null;
        if (EmptyUtil.isNoEmpty(jsonObject)) {
        	accountBankId = jsonObject.getLong(ACCOUNT_BANK_ID);
        }
        List<Long> accountBankIds = new ArrayList<Long>(INIT_CAPACITY);
        String executePeriod = (String) map.get(EXECUTE_PERIOD);
        // An empty period defaults to "0" so the Integer.parseInt calls below never see an empty
        // string; a non-numeric value still fails them.
        if (StringUtils.isEmpty(executePeriod)) {
            executePeriod = EXECUTE_PERIOD_ZERO;
        }

        logger.info(String.format("BankJournalDownTask::Receive the parameters from schedule requests: accountBank:%s, executePeriod:%s", accountBank, executePeriod));

        if (accountBankId == null) {
            // This parse sits outside the try block, so a bad period in this branch escapes as a
            // raw NumberFormatException instead of a KDException.
            Date startDate = DateUtils.getLastDay(DateUtils.getCurrentDate(), Integer.parseInt(executePeriod));
            QFilter filter = new QFilter("acctstatus", "!=", "closed");
            // 已销户的账户仅在销户日期不早于开始日期时执行
            filter = filter.or(new QFilter("acctstatus", "=", "closed").and("closedate", ">=", startDate));
            DynamicObjectCollection accountBanks = QueryServiceHelper.query("am_acctbank_schedule", "id", new QFilter[]{filter});
            if (accountBanks.isEmpty()) {
                logger.info("BankJournalDownTask::There is no account in the schedule of bank!!!!");
                // No eligible accounts means nothing is downloaded and no exception is raised.
                return;
            }

            // Rows with an empty id are dropped before conversion, so the list holds only usable
            // ids; this replaces the pre-sized list created above.
            accountBankIds = accountBanks.stream().filter(d -> EmptyUtil.isNoEmpty(d.get(ACCOUNT_BANK_ID))).map(ab -> ab.getLong(ACCOUNT_BANK_ID)).collect(Collectors.toList());

            logger.info(String.format("BankJournalDownTask::Searched account bank ids which size is: %s", accountBankIds.size()));
        } else {
            accountBankIds.add(accountBankId);
        }

        try {
            // The same period drives the download, so with "3" both the eligibility cut-off and
            // the download span are derived from 3.
            BankJournalDownloadSchedule.getInstance().download(accountBankIds, Integer.parseInt(executePeriod));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
