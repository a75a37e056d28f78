/*
 * Rebuilds bank deposit adjustment documents (cas_balanceadjust), one for each bank account,
 * currency and accounting period. getBalanceAdjustColls runs the whole batch in a fresh
 * transaction. It walks each account and each existing period and hands off to updBalAdjust, which
 * places the period against the organization's cash start period and current period. Periods
 * outside that range lose their document. Periods inside it have the old document deleted and a
 * new one inserted under the same id, unless its status is "B". insBalAdjust works out the journal
 * and statement balances, then calls processData twice on one object to add the unchecked
 * statement lines and journal lines and the adjusted amounts, and saves once.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 银行存款调整表业务服务类
 */
public class BalanceAdjustService implements IBalanceAdjustService{
    /**
     * The constructor is private, so the eager instance below is the only one; the class holds no
     * other fields, so every call works only from its parameters.
     */
    private BalanceAdjustService() {

    }

    private static final BalanceAdjustService balanceAdjustService= new BalanceAdjustService();

    public static BalanceAdjustService getInstance() {
        return balanceAdjustService;
    }

    /**
     * 按会计期间和账号更新银行存款调整表数据
     * @param periods 会计期间Id
     * @param accounts 账号信息Id
     */
    @Override
    public void getBalanceAdjustColls(List<Long> periods, List<Long> accounts) {
        // requiresNew opens a separate transaction, so the deletes and inserts for all accounts
        // and periods commit or roll back together. Any exception marks the rollback and is
        // rethrown, so the caller still sees the failure.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                updBalAdjusts(periods, accounts);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * For each account id this reads the currency and company from bd_accountbanks; the currency
     * path goes through fbasedataid, so one account can return several rows and each is processed
     * on its own. Organizations whose cash initialization is not finished are skipped. A period id
     * with no bd_period row is skipped; the dates loaded with it are not used, so the lookup only
     * checks that the period exists.
     */
    private void updBalAdjusts(List<Long> periods, List<Long> accounts) {
        for (Long account : accounts) {
            QFilter[] acctfilters = {
                    new QFilter("id", QCP.equals, account)
            };
            String selectFields = String.join(",", "currency.fbasedataid.id as currencyid", "company");
            DynamicObjectCollection acctColl = QueryServiceHelper.query("getAcctPlainColl", "bd_accountbanks", selectFields, acctfilters, null);
            for (DynamicObject acct : acctColl) {
                Long org = acct.getLong("company");
                if (!SystemStatusCtrolHelper.isFinishInit(org)) {
                    continue;
                }

                for(Long period : periods) {
                    QFilter[] periodfilters = {
                            new QFilter("id", QCP.equals, period)
                    };
                    DynamicObject periodobj = QueryServiceHelper.queryOne("bd_period", "id, begindate, enddate" , periodfilters);
                    if(periodobj == null) {
                        continue;
                    }
                    updBalAdjust(org, period, account, acct.getLong("currencyid"));
                }
            }
        }
    }

    /**
     * Handles one org, period, account and currency combination. A null org is replaced by the
     * account's company, and a null period means the period-less document, which the helpers match
     * as period 0.
     */
    @Override
    public void updBalAdjust(Long org, Long period, Long account, Long currency) {
        // 1:无期间；2:期间在启用期间之前或当前期间之后，删除数据；3:期间在启用期间至当前期间之前；
        // 4:期间同时为启用期间和当前期间；5:期间在启用期间之后且为当前期间
        int processType = 0;
        if(period == null) {
            processType = 1;
        } else {
            DynamicObject periodObj = PeriodHelper.getPeriodById(period);
            // Only when org is null; the account id must then exist in bd_accountbanks for this
            // lookup to give a company.
            if (org == null) {
                QFilter accFilter = new QFilter("id", QCP.equals, account);
                DynamicObject accountBank = QueryServiceHelper.queryOne("bd_accountbanks", "company", new QFilter[]{accFilter});
                org = accountBank.getLong("company");
            }
            // The cash initialization record gives the start period and current period, which
            // together bound the periods allowed to keep a document.
            DynamicObject initObj = PeriodHelper.getCasInitInfo(org);
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
            // Type 2 deletes the document and nothing is inserted again, because 2 is not among
            // the types handled below.
            if (PeriodHelper.before(periodObj, startperiod) || PeriodHelper.after(periodObj, currentperiod)) {
                processType = 2;
                delBalAdjust(period, account, currency);
            }
            // The checks are not exclusive and run in order, so a later match overwrites an
            // earlier type. Example: a period equal to both start and current fails the type 3
            // test, because it is not before current, and becomes 4. A period after start and
            // equal to current becomes 5. Types 3, 4 and 5 all lead to the same rebuild.
            if ((PeriodHelper.equal(periodObj, startperiod) || PeriodHelper.after(periodObj, startperiod))
                    && PeriodHelper.before(periodObj, currentperiod)) {
                processType = 3;
            }
            if (PeriodHelper.equal(periodObj, startperiod) &&
                    PeriodHelper.equal(periodObj, currentperiod)) {
                processType = 4;
            }

            if(PeriodHelper.after(periodObj, startperiod) &&
                    PeriodHelper.equal(periodObj, currentperiod)) {
                processType = 5;
            }
        }
        // If a document exists with billstatus "B", it is left as it is. Any other existing
        // document is deleted and inserted again with its old primary key, so its id stays the
        // same. If there is no document, a new one is inserted with a fresh id.
        if (processType == 1 || processType == 3 || processType == 4 || processType == 5) {
            DynamicObject balAdjust = getBalanceAdjust(period, account, currency);
            if(balAdjust != null) {
                if (!balAdjust.getString("billstatus").equals("B")) {
                    Long balAdjustId = (Long) balAdjust.getPkValue();
                    delBalAdjust(period, account, currency);
                    insBalAdjust(balAdjustId, org, period, account, currency);
                }
            } else {
                insBalAdjust(null, org, period, account, currency);
            }
        }
    }

    /**
     * 删除不符合要求的数据
     * @param period 会计期间id
     * @param account 账号id
     * @param currency 币别id
     */
    private void delBalAdjust(Long period, Long account, Long currency) {
        // Matches on account, currency and period, with a null period matched as period 0.
        // getBalanceAdjust uses the same rule, so both find the same documents. All matching ids
        // are deleted in one call; if none match, nothing happens.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_balanceadjust");
        QFilter bFilters = new QFilter("bankaccount", QCP.equals, account);
        bFilters = bFilters.and(new QFilter("currency", QCP.equals, currency));
        if(period != null) {
            bFilters = bFilters.and(new QFilter("period", QCP.equals, period));
        } else {
            bFilters = bFilters.and(new QFilter("period", QCP.equals, 0));
        }
        QFilter[] filters = {bFilters};
        DynamicObjectCollection balAdjustColl = QueryServiceHelper.query("cas_balanceadjust","id", filters);
        if(balAdjustColl != null && balAdjustColl.size() > 0) {
            Object[] balAdjustPKs = new Object[balAdjustColl.size()];
            for(int i = 0; i < balAdjustColl.size(); i++) {
                balAdjustPKs[i] = balAdjustColl.get(i).get("id");
            }
            DeleteServiceHelper.delete(entityType, balAdjustPKs);
        }
    }

    /**
     * 插入符合要求的数据
     * @param balAdjustId 银行存款调整表id
     * @param orgId 组织id
     * @param periodId 会计期间id
     * @param accountId 账号id
     * @param currencyId 币别id
     */
    private void insBalAdjust(Long balAdjustId, Long orgId, Long periodId, Long accountId, Long currencyId) {
        //银行日记账余额
        BigDecimal journalbalamt = new BigDecimal("0");
        //银行对账单余额
        BigDecimal statmntbalamt = new BigDecimal("0");

        // Starting values come from the cash management init entry for this account and currency.
        // If several rows match, the loop keeps the last one in id order; if none match, both stay
        // zero.
        QFilter[] initFilters = {
                new QFilter("entrybank.bank_accountbank", QCP.equals, accountId),
                new QFilter("entrybank.bank_currency", QCP.equals, currencyId)
        };
        DynamicObjectCollection cashmgtinitColls = QueryServiceHelper.query("cas_cashmgtinit",
                "id, entrybank.bank_journalbalance, entrybank.bank_statementbalance, entrybank.bank_accountbank, entrybank.bank_currency",
                initFilters, "id");
        if(cashmgtinitColls != null && cashmgtinitColls.size() > 0) {
            for(DynamicObject cashmgtinit : cashmgtinitColls) {
                journalbalamt = cashmgtinit.getBigDecimal("entrybank.bank_journalbalance");
                statmntbalamt = cashmgtinit.getBigDecimal("entrybank.bank_statementbalance");
            }
        }
        // 有期间时按期间重新计算日记账余额并累计对账单发生额，无期间时取初始化余额
        if (periodId != null) {
            // The init journal balance is dropped here and rebuilt from period data. The statement
            // balance is not reset, so it starts from the init value and period movement is added
            // to it.
            journalbalamt = new BigDecimal("0");
            // 取银行存款期初余额表中期间的期初值
            QFilter[] journalBalFilters = {
                    new QFilter("period", QCP.equals, periodId),
                    new QFilter("accountbank", QCP.equals, accountId),
                    new QFilter("currency", QCP.equals, currencyId),
                    new QFilter("type", QCP.equals, "2")
            };
            // Opening balances of type "2" for this period are summed; with no rows, the journal
            // balance stays zero.
            DynamicObjectCollection journalBal = QueryServiceHelper.query("cas_journalbalance", "id, monthstart", journalBalFilters);
            if (!journalBal.isEmpty()) {
                for(int i = 0;i<journalBal.size();i++){
                    journalbalamt = journalbalamt.add(journalBal.get(i).getBigDecimal("monthstart"));
                }
            }
            // 累计发生额
            QFilter[] journalFilters = {
                    new QFilter("accountbank", QCP.equals, accountId),
                    new QFilter("currency", QCP.equals, currencyId),
                    new QFilter("period", QCP.equals, periodId)
            };
            // Journal lines in the period add debits and subtract credits. Example: opening 1000,
            // debit 300 and credit 100 give 1200.
            DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal",
                    "id, accountbank, debitamount, creditamount", journalFilters);
            if(journals != null && !journals.isEmpty()) {
                for (DynamicObject obj : journals) {
                    journalbalamt = journalbalamt.add(obj.getBigDecimal("debitamount")).subtract(obj.getBigDecimal("creditamount"));
                }
            }
            // Statement movement is taken over every period of the organization's period type from
            // the start period through the requested period inclusive, not only the requested one.
            // It is added to the init statement balance as credit minus debit. Example: init 500,
            // with credits of 200 and debits of 50 over those periods, gives 650.
            long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
            DynamicObjectCollection periodList = PeriodHelper.getPeriodList(periodTypeId);
            List<Long> periodIDList = new ArrayList<>();
            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            DynamicObject reqPeriod = PeriodHelper.getPeriodById(periodId);
            for(DynamicObject periodObj : periodList) {
                if (!(PeriodHelper.before(periodObj, startperiod) || PeriodHelper.after(periodObj, reqPeriod))) {
                    periodIDList.add(periodObj.getLong("id"));
                }
            }
            QFilter[] statmntFilters = {
                    new QFilter("accountbank", QCP.equals, accountId),
                    new QFilter("currency", QCP.equals, currencyId),
                    new QFilter("period", QCP.in, periodIDList)
            };
            DynamicObjectCollection statmnts = QueryServiceHelper.query("cas_bankstatement",
                    "id, accountbank, debitamount, creditamount", statmntFilters);
            if(statmnts != null && !statmnts.isEmpty()) {
                for (DynamicObject obj : statmnts) {
                    statmntbalamt = statmntbalamt.add(obj.getBigDecimal("creditamount")).subtract(obj.getBigDecimal("debitamount"));
                }
            }
        }
        // On a rebuild, the old primary key is set before the number is requested, so the replaced
        // document keeps its id. A billno is requested from the code rule service on every insert,
        // re-inserts included.
        DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        if(balAdjustId != null) {
            balAdjust.set("id", balAdjustId);
        }
        // If the service factory returns null, the code rule implementation class is created by
        // name instead.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (null == codeRuleService) {
            codeRuleService = (ICodeRuleService)TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }

        String number = codeRuleService.getNumber("cas_balanceadjust", balAdjust, null);
        balAdjust.set("billno", number);
        balAdjust.set("org", orgId);
        balAdjust.set("period", periodId);
        balAdjust.set("bankaccount", accountId);
        balAdjust.set("currency", currencyId);
        balAdjust.set("bizdate", new Date());
        balAdjust.set("billstatus", 'A');
        // The creator is the current request's user id, parsed from its string form into a Long.
        String userID = RequestContext.get().getUserId();
        balAdjust.set("creator", Long.valueOf(userID));
        balAdjust.set("createtime", new Date());
        QFilter[] acctFilters = {
                new QFilter("id", QCP.equals, accountId)
        };
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks", "bankaccountnumber", acctFilters);
        if(acct != null) {
            balAdjust.set("bankaccountnumber", acct.getString("bankaccountnumber"));
        }
        // Only unchecked lines (ischeck "0") for this account and currency are gathered as
        // reconciling items. The filter is copied before the date condition is added, because
        // statements filter on bizDate and journals on bookDate.
        QFilter procFilters = new QFilter("accountbank", QCP.equals, accountId);
        procFilters = procFilters.and(new QFilter("currency", QCP.equals, currencyId));
        procFilters = procFilters.and(new QFilter("ischeck", QCP.equals, "0"));
        Date endDate = null;
        if(periodId != null) {
            QFilter[] periodFilters = {
                    new QFilter("id", QCP.equals, periodId)
            };
            // With a period, lines dated up to its end date are included whichever period they
            // belong to; without one, only lines whose period is 0 are included.
            DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "id, periodyear, periodnumber, enddate", periodFilters);
            if (periodObj != null) {
                endDate = periodObj.getDate("enddate");
            }
        }
        //有期间的按期末日期查未勾对的对账单和日记账，没期间的查期间为空的未勾对数据
        QFilter jrnlprocFilters = procFilters.copy();
        if(periodId != null) {
            procFilters = procFilters.and(new QFilter("bizDate", QCP.less_than_or_equals, endDate));
            jrnlprocFilters = jrnlprocFilters.and(new QFilter("bookDate", QCP.less_than_or_equals, endDate));
        } else {
            procFilters = procFilters.and(new QFilter("period", QCP.equals, 0));
            jrnlprocFilters = jrnlprocFilters.and(new QFilter("period", QCP.equals, 0));
        }
        QFilter[] stmtfilters = {procFilters};
        // The same balAdjust object goes through both processData calls, so statement figures and
        // journal figures land on one document. Unchecked statement lines adjust the journal
        // balance, and unchecked journal lines adjust the statement balance.
        QFilter[] jrnlfilters = {jrnlprocFilters};
        //处理获取数据（银行对账单）
        DynamicObject balAdjustAfterStmt = processData(balAdjust, journalbalamt, "cas_bankstatement", stmtfilters);
        //处理获取数据（银行日记账）
        DynamicObject balAdjustAfterJnl = processData(balAdjustAfterStmt, statmntbalamt, "cas_bankjournal", jrnlfilters);
        List<DynamicObject> balAdjustList = new ArrayList<>();
        balAdjustList.add(balAdjustAfterJnl);
        //插入数据
        saveBalAdjust(balAdjustList);
    }

    /**
     * 保存银行存款调整表数据
     * @param balAdjustList 银行存款调整表集合
     */
    private void saveBalAdjust(List<DynamicObject> balAdjustList) {
        // The list is copied into an array for the save helper; a null or empty list saves
        // nothing.
        if(balAdjustList != null && balAdjustList.size () > 0) {
            DynamicObject[] balAdjustEntities = new DynamicObject[balAdjustList.size()];
            for (int i = 0; i < balAdjustList.size(); i++) {
                balAdjustEntities[i] = balAdjustList.get(i);
            }
            SaveServiceHelper.save(balAdjustEntities);
        }
    }

    /**
     * 处理获取数据
     * @param balAdjust 银行存款调整表数据
     * @param startbalamt 银行存款日记账/银行对账单余额
     * @param sourceType 来源单据类型
     * @param procFilters 过滤条件
     * @return 填充后的银行存款调整表数据
     */
    private DynamicObject processData(DynamicObject balAdjust, BigDecimal startbalamt, String sourceType, QFilter[] procFilters) {
        // Adds one entry row for each matching source line, storing only its type and id, and sums
        // the credit and debit amounts. For statements the result is journal balance plus credits
        // minus debits: journal 1200, with unchecked statement credit 100 and debit 40, gives
        // 1260. For journals it is statement balance plus debits minus credits: 650, with debit
        // 300 and credit 100, gives 850.
        BigDecimal adjustamt = new BigDecimal("0");
        BigDecimal creditSum = new BigDecimal("0");
        BigDecimal debitSum = new BigDecimal("0");
        DynamicObjectCollection colls = QueryServiceHelper.query(sourceType,
                "id, accountbank, currency, creditamount, debitamount", procFilters, "accountbank");
        // 取出单据编辑的分录体集合
        DynamicObjectCollection balAdjustEntryColl =  balAdjust.getDynamicObjectCollection("enter_entry");
        // Rows are added to the existing entry collection, so the journal call adds its rows after
        // the statement rows. With no matching lines, both sums stay zero and the adjusted amount
        // equals the starting balance.
        for(DynamicObject obj : colls) {
            // 新建分录行用来添加单据编辑
            DynamicObject balAdjustEntry = new DynamicObject(balAdjust.getDynamicObjectCollection("enter_entry").getDynamicObjectType());
            // 设置来源单据类型
            balAdjustEntry.set("sourcetype", sourceType);
            // 设置来源单据ID
            balAdjustEntry.set("billid", obj.getLong("id"));
            creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
            debitSum = debitSum.add(obj.getBigDecimal("debitamount"));
            // 将 billid 和 sourcetype 存 balAdjustEntryColl中
            balAdjustEntryColl.add(balAdjustEntry);
        }
        //调整后日记账余额=日记账余额+银行已收企业未收-银行已付企业未付
        //调整后对账单余额=对账单余额+企业已收银行未收-企业已付银行未付
        if(sourceType.equals("cas_bankstatement")) {
            adjustamt = startbalamt.add(creditSum).subtract(debitSum);
            balAdjust.set("journalbalamt", startbalamt);
            balAdjust.set("bankgotamt", creditSum);
            balAdjust.set("bankpayedamt", debitSum);
            balAdjust.set("adjustjournalamt", adjustamt);
        } else {
            adjustamt = startbalamt.add(debitSum).subtract(creditSum);
            balAdjust.set("statmntbalamt", startbalamt);
            balAdjust.set("entprgotamt", debitSum);
            balAdjust.set("entprpayedamt", creditSum);
            balAdjust.set("adjuststatementamt", adjustamt);
        }
        return balAdjust;
    }

    /**
     * 获取银行存款调整表单据
     * @param period 会计期间id
     * @param account 账号信息id
     * @param currency 币别id
     * @return 银行存款调整表单据，不存在时为null
     */
    @Override
    public DynamicObject getBalanceAdjust(Long period, Long account, Long currency) {
        // A null period is matched as period 0, the same as in delBalAdjust. Only id, billstatus
        // and the two adjusted amounts are loaded, and if several documents match, only the first
        // is returned.
        DynamicObject balAdjust = null;
        QFilter bFilters = new QFilter("bankaccount", QCP.equals, account);
        bFilters = bFilters.and(new QFilter("currency", QCP.equals, currency));
        if(period == null) {
            bFilters = bFilters.and(new QFilter("period", QCP.equals, 0));
        } else {
            bFilters = bFilters.and(new QFilter("period", QCP.equals, period));
        }
        QFilter[] filters = {bFilters};
        DynamicObject[] balAdjusts = BusinessDataServiceHelper.load("cas_balanceadjust",
                "id, billstatus, adjustjournalamt, adjuststatementamt", filters);
        if(balAdjusts != null && balAdjusts.length > 0) {
            balAdjust = balAdjusts[0];
        }
        return balAdjust;
    }
}
