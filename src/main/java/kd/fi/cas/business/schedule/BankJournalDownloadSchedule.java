/*
 * 银行交易明细下载调度: downloads the bank transaction details of the given scheduled bank
 * accounts (am_acctbank_schedule) for the period from the given number of days back until today.
 * Only accounts connected through the bank-enterprise interface (issetbankinterface) are
 * downloaded; each is asked of the bank-enterprise interface module (tmc / bei), and a failure
 * there reaches the caller.
 */
package kd.fi.cas.business.schedule;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

public class BankJournalDownloadSchedule {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadSchedule.class);

    private static final BankJournalDownloadSchedule INSTANCE = new BankJournalDownloadSchedule();

    /**
     * 银企互联
     */
    private static final String BANK_INTERFACE = "1";

    private BankJournalDownloadSchedule() {
    }

    public static BankJournalDownloadSchedule getInstance() {
        return INSTANCE;
    }

    /**
     * 下载账户近period天(含当天)的交易明细
     */
    public void download(List<Long> accountBankIds, int period) {
        if (accountBankIds == null || accountBankIds.isEmpty()) {
            return;
        }
        Date endDate = DateUtils.getCurrentDate();
        Date startDate = DateUtils.getLastDay(endDate, period);
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("am_acctbank_schedule", "id,bankaccountnumber",
                new QFilter[]{new QFilter("id", "in", accountBankIds), new QFilter("issetbankinterface", "=", BANK_INTERFACE)});
        logger.info("BankJournalDownloadSchedule::download {} of {} accounts from {} to {}", accountBanks.size(),
                accountBankIds.size(), startDate, endDate);
        for (DynamicObject accountBank : accountBanks) {
            DispatchServiceHelper.invokeBizService("tmc", "bei", "TransDetailDownloadService", "download",
                    accountBank.getLong("id"), startDate, endDate);
        }
    }
}
