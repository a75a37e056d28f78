/*
 * Turns payment bills into receipt bills in the payee's own organization, and also answers
 * questions about purchase payment bills linked to payment bills. genReceivingBill calls
 * doGenReceivingBill, which works in stages. It marks each bill eligible or not, collects the
 * supplier, customer and account ids it needs and loads them in batches. It then finds each bill's
 * receiving company and payee account, checks the accounting period and organization parameters,
 * and pushes the bill through the first matching conversion rule. All generated receipts are saved
 * in one operation. The stages pass data through id sets keyed by the KEY_ constants and through a
 * map of bank accounts keyed by "companyId!accountNumber".
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能描述: 付款单服务助手
 *
 */
public class PaymentServiceHelper {
    /**
     * Keys into the map built by getNeedQueryIds and extended in doGenReceivingBill; each names
     * one set of ids to load in a batch. KEY_ALLPAYEE ends up holding every organization whose
     * parameters are read: company payees plus the internal companies of supplier and customer
     * payees.
     */
    public static final String KEY_SUPPLIER = "key_Supplier";
    public static final String KEY_CUSTOMER = "key_Customer";
    public static final String KEY_PAYERACCTBANK = "key_payerAcctbank";
    public static final String KEY_PAYEEACCTBANK = "key_payeeAcctbank";
    public static final String KEY_PAYEEBANK = "key_payeeBank";
    public static final String KEY_ALLPAYEE = "key_allpayee";
    private static Log logger = LogFactory.getLog(PaymentServiceHelper.class);

    /**
     * 功能描述: 不处理来源方式的单据（来源单据类型）
     *
     * @return Set<String>
     */
    public static Set<String> getSourceBillType() {
        // A new set is built on every call, so callers may change it freely, but
        // checkConditionType pays for a rebuild once per bill.
        Set<String> set = new HashSet<>();
        set.add("cas_recbill");// 收款单
        set.add("fca_transupbill");// 头寸上调单
        set.add("fca_transdownbill");// 头寸下拨单
        set.add("cas_betransdetail");// 转账流水认领
        set.add("bei_transdetail");// 网银流水认领
        set.add("bei_intelpay");// 付款指令
        set.add("cfm_repaymentbill");//贷款还款
        set.add("cfm_interestbill");//贷款结息
        set.add("cfm_preinterestbill");//预提结息
        set.add("cim_invest_loanbill");//投资借款
        return set;
    }

    /**
     * 功能描述: 不处理以下单据
     *
     * @param payBills
     * @return Map<Long,Boolean>
     */
    private static Map<Long, Boolean> checkConditionToRec(DynamicObject[] payBills) {
        // Null or empty input gives an empty map without running a query.
        if (payBills == null || payBills.length == 0) {
            return new HashMap<>();
        }
        Map<Long, Boolean> returns = new HashMap<>(payBills.length);
        // The ids are gathered first so that payment type and inner account load for all bills in
        // one cached query instead of one query per bill.
        Set<Long> billIds = Arrays.stream(payBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        String selectFields = "id,paymenttype,inneraccount";//业务类型(转账)/内部账户有值
        QFilter filter = new QFilter("id", "in", billIds);
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache("cas_paybill", selectFields, filter.toArray());
        for (DynamicObject payBill : payBills) {
            Long billId = payBill.getLong("id");
            // The type checks use the bill as passed in, while the business-type check uses the
            // freshly loaded copy. If a bill is missing from the loaded map, checkConditionBizType
            // gets null and returns true, so only the type checks decide for that bill.
            if (checkConditionType(payBill)) {
                returns.put(billId, checkConditionBizType(bills.get(billId)));
            } else {
                returns.put(billId, false);
            }

        }
        return returns;
    }

    /**
     * Returns false only when the loaded bill has both a payment type and an inner account and the
     * payment type's biztype equals FUNDS_UP. A null bill, or a bill missing either field, returns
     * true and stays eligible.
     */
    private static boolean checkConditionBizType(DynamicObject pay) {
        if (EmptyUtil.isNoEmpty(pay)) {
            DynamicObject payType = pay.getDynamicObject("paymenttype");
            DynamicObject innerAcc = pay.getDynamicObject("inneraccount");
            if (EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc)
                    && payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The checks run in this order, and the first one that matches returns false: bill type is the
     * sync or cash payment type; settlement type counts as cash according to BaseDataHelper;
     * source bill type is in getSourceBillType. For example, a bill whose sourcebilltype is
     * "cas_recbill" is never eligible, whatever its settlement type.
     */
    private static boolean checkConditionType(DynamicObject payBill) {
        DynamicObject billtype = payBill.getDynamicObject("billtype");
        if (billtype != null && (BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())
                || BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))) {//付款单单据类型为同步单据/现金付款
            return false;
        }
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        if (BaseDataHelper.isSettleTypeCash(settleType)) {//支付方式（现金/其他）
            return false;
        }
        if (getSourceBillType().contains(payBill.getString("sourcebilltype"))) {//来源单据类型
            return false;
        }
        return true;
    }

    /**
     * 功能描述: 生成收款单方法(上层已判断)
     *
     * @return void
     */
    private static void doGenReceivingBill(DynamicObject[] payBills) {
        // Null or empty input ends the method before any query, so no save runs.
        if (payBills == null || payBills.length == 0) {
            return;
        }
        // Eligibility is worked out first. Every later step, including getNeedQueryIds with
        // fromConvert=false, looks it up by bill id and skips bills marked false.
        Map<Long, Boolean> checkConds = checkConditionToRec(payBills);
        Map<String, Set<Long>> needQueryIds = getNeedQueryIds(payBills, checkConds, false);
        // Only the fields read below are loaded: internal_company for suppliers and customers, and
        // company and bank for payee accounts. The maps are keyed by the loaded object's primary
        // key.
        Map<Object, DynamicObject> suppliers = queryDatas(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", "id", needQueryIds.get(KEY_SUPPLIER));
        Map<Object, DynamicObject> customers = queryDatas(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", "id", needQueryIds.get(KEY_CUSTOMER));
        Map<Object, DynamicObject> payeeacctbanks = queryDatas("bd_accountbanks", "id,company,bank", "id", needQueryIds.get(KEY_PAYEEACCTBANK));
        // The internal companies of the loaded suppliers and customers join KEY_ALLPAYEE, so that
        // the parameter lookup below covers them as well as payees that are companies themselves.
        addIds(needQueryIds, suppliers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company"))).map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet()), KEY_ALLPAYEE);
        addIds(needQueryIds, customers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company"))).map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet()), KEY_ALLPAYEE);

        // Fallback accounts for bills whose payee account is unset or failed to load, matched by
        // company and payee bank account number.
        Map<String, DynamicObject> multiFilterbanks = queryMultiFilterBanks(payBills, payeeacctbanks, checkConds, false);
        //CS047 付款单自动生成收款参数
        Map<String, Boolean> isReceivingRecbills = getSystemParamBooleans(needQueryIds.get(KEY_ALLPAYEE), "cs047");

        List<DynamicObject> recBills = new ArrayList<>(payBills.length);
        // Conversion rules are loaded lazily, only when the first bill actually reaches the push
        // step, and are then reused for the rest of the batch.
        List<ConvertRuleElement> payRecConvertRules = null;
        //key:orgId  value:当前期间
        Map<Long, DynamicObject> orgId_curPeriod = new HashMap<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            long payee = payBill.getLong("payee");
            // isTrue treats a missing eligibility entry as false. A payee of 0 means no payee.
            if (!isTrue(checkConds.get(payBill.getLong("id"))) || CasHelper.isEmpty(payee)) {//1、收款方为空
                continue;
            }
            // companyId becomes the receiving organization. For a supplier or customer payee it is
            // that record's internal_company primary key, and the bill is skipped if none is set.
            // For a company payee it is the payee id itself. Any other payee type is skipped.
            Object companyId = null;
            String payeetype = payBill.getString("payeetype");
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {//供应商有内部公司
                DynamicObject supplierDO = suppliers.get(payee);
                DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                if (CasHelper.isEmpty(internal_company)) {
                    continue;
                }
                companyId = internal_company.getPkValue();
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {//客户有内部公司
                DynamicObject customerDO = customers.get(payee);
                DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                if (CasHelper.isEmpty(internal_company)) {
                    continue;
                }
                companyId = internal_company.getPkValue();
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {//公司是资金组织
                companyId = payee;
            } else {
                continue;
            }
            if (EmptyUtil.isNoEmpty(companyId)) {
                Date bizDate = payBill.getDate("bizdate");
                DynamicObject currentPeriod = orgId_curPeriod.get((Long) companyId);
                if (currentPeriod == null) {//当前期间
                    currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) companyId);
                    orgId_curPeriod.put((Long) companyId, currentPeriod);
                }
                logger.info("==companyId:{} ->bizdate:{} ->currentPeriod:{}", companyId, bizDate, currentPeriod);
                // The cs127 parameter is consulted only when both dates are known and bizdate
                // falls before the begin date of the receiving company's current period. A null
                // parameter value lets the bill through; only an explicit false skips it. Example:
                // the period begins on the first of a month and bizdate is the day before, so the
                // parameter is read, and false drops the bill.
                if (EmptyUtil.isNoEmpty(bizDate)
                        && EmptyUtil.isNoEmpty(currentPeriod)
                        && (bizDate.before(currentPeriod.getDate("begindate")))) {
                    Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs127");
                    if (EmptyUtil.isNoEmpty(allowObj)) {
                        boolean allow = (boolean) allowObj;
                        if (!allow) {//过账日期不在当前期间且不允许 付款单 走收款流程
                            continue;
                        }
                    }
                }
            }

            // The payee account comes from the bill's own payeeacctbank when that id is set and
            // loaded. Otherwise it falls back to the account found by key, e.g. companyId 100 and
            // payeebanknum "6222" give the key "100!6222".
            DynamicObject payeeAccount = null;
            Long payeeacctbank = payBill.getLong("payeeacctbank");
            if (payeeacctbank != null && payeeacctbank != 0L) {
                payeeAccount = payeeacctbanks.get(payeeacctbank);
            }
            if (payeeAccount == null) {
                payeeAccount = multiFilterbanks.get(companyId + "!" + payBill.getString("payeebanknum"));
            }
            // Without a resolved account no receipt is generated for the bill.
            if (payeeAccount != null) {
                Long payeeAccountOrgPk = (Long) companyId;
                Long payerOrgId = payBill.getDynamicObject("org").getLong("id");
                // A bill paid to its own organization produces no receipt; receipts are made only
                // when the payer and the receiving company differ.
                if (!payerOrgId.equals(payeeAccountOrgPk)) {
                    // The parameter map is keyed by the organization id as a string, hence
                    // toString. An organization missing from the map counts as not receiving.
                    Boolean isReceivingRecbill = isTrue(isReceivingRecbills.get(payeeAccountOrgPk.toString()));
                    logger.info("==对方公司参数为接收收款回单的:isReceivingRecbill:{},payeeAccountOrgPk:{}", isReceivingRecbill, payeeAccountOrgPk);
                    if (isReceivingRecbill) {
                        if (payRecConvertRules == null) {
                            payRecConvertRules = getPayRecConvertRules();
                        }
                        // pushBill returns null when no rule's condition matches, and such a bill
                        // is skipped. An exception thrown by pushBill ends the whole method before
                        // the save, so no receipt from this batch is saved.
                        DynamicObject targetBill = pushBill(payBill, payeeAccountOrgPk, payeeAccount, payRecConvertRules);
                        if (EmptyUtil.isNoEmpty(targetBill)) {
                            recBills.add(targetBill);
                        }
                    }
                }
            }
        }
        logger.info("recBills.size():{}", recBills == null ? 0 : recBills.size());
        // Every generated receipt is saved in a single save operation on cas_recbill.
        if (recBills.size() > 0) {
            //保存单据
            OperateServiceHelper.execOperate("save", "cas_recbill", recBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    private static DynamicObject pushBill(DynamicObject payBill, Long payeeAccountOrgPk, DynamicObject payeeAccount, List<ConvertRuleElement> rules) {
        // Null or empty rules mean nothing can be pushed, so the method returns null.
        if (EmptyUtil.isEmpty(rules)) {
            return null;
        }
        //取第一条满足启用条件的规则
        Iterator<ConvertRuleElement> ruleIter = rules.iterator();
        // Stays false if the loop finds no match. In that case the method returns null before the
        // last rule it looked at is used.
        boolean matchRule = false;
        ConvertRuleElement rule = null;
        while (ruleIter.hasNext()) {
            rule = ruleIter.next();
            // Rules are tried in list order, and the first whose default condition matches the
            // payment bill is used.
            matchRule = CasBotpHelper.matchDefaultRuleCondition(rule, "cas_paybill", payBill);
            if (matchRule) {
                break;
            }
        }
        if (!matchRule) {
            logger.info("[收付协同生成收款单]不符合btop规则启用条件/数据范围");
            return null;
        }
        String ruleId = rule.getId();
        //推单
        DynamicObject[] recBills = CasBotpHelper.push(payBill, "cas_recbill", ruleId);//默认只会产生一张单据
        // The push must yield exactly one receipt. Zero or more than one throws a KDBizException,
        // which aborts the caller's whole batch.
        if (recBills == null || recBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("收付协同未生成收款单。", "PaymentServiceHelper_0", "fi-cas-business", new Object[0]));
        }
        if (recBills.length > 1) {
            throw new KDBizException(ResManager.loadKDString("收付协同生成的收款单数量大于1，请检查BOTP配置。", "PaymentServiceHelper_1", "fi-cas-business", new Object[0]));
        }
        DynamicObject recBill = recBills[0];
        //设置组织，多收款方时公司组织可能为空
        DynamicObjectHelper.setValueIfAbsent(recBill, "org", payeeAccountOrgPk);
        Long orgId = DynamicObjectHelper.getPk(recBill, "org");
        // The receipt's organization must have finished initialization; otherwise the method
        // throws, naming that organization.
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
        }
        // Filled only if empty. It is replaced again below whenever the payment bill has a payee
        // bank.
        DynamicObjectHelper.setValueIfAbsent(recBill, "payeebank", payeeAccount.get("bank"));
        //获取并设置汇率参数
        recBill.set("exratetable", SystemStatusCtrolHelper.getExrateTable(orgId));
        recBill.set("exratedate", recBill.getDate("bizdate") != null ? recBill.getDate("bizdate") : DateUtils.getCurrentDate());

        DynamicObject currency = recBill.getDynamicObject("currency");
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        // The rate is looked up again only when it is empty or exactly one; compareTo makes 1.00
        // count as one. The lookup runs only when both currencies are known, they differ and a
        // rate table exists. Otherwise the existing value (empty or one) is written back
        // unchanged. Example: receipt currency differs from the base currency and the rate is 1,
        // so the rate comes from the table for exratedate.
        if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) { // 汇率为空或者为1，则根据币别查询默认汇率
            if (currency != null && baseCurrency != null) {
                long srcCurrencyId = currency.getLong("id");
                long destCurrencyId = baseCurrency.getLong("id");
                boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                if (isCurrencyDifferent) {
                    Date exrateDate = recBill.getDate("exratedate");
                    DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
                    if (CasHelper.isNotEmpty(exrateTable)) {
                        // 初始化汇率
                        exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                    }
                }
            }
            recBill.set("exchangerate", exchangeRate);
        }

        // This reads the payment bill's payee bank. The receipt's payeebank is then set to the
        // bd_finorginfo whose bebank is that bank, replacing the value set from the account above.
        DynamicObject payeeBank = payBill.getDynamicObject("payeebank");
        if (payeeBank != null) {//按付款单收款银行设置收款银行
            DynamicObject finorginfo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo", "id", new QFilter[]{new QFilter("bebank.id", "=", payeeBank.getPkValue())});
            recBill.set("payeebank", finorginfo);
        }
        return recBill;
    }

    private static List<ConvertRuleElement> getPayRecConvertRules() {
        // Loads every conversion rule from cas_paybill to cas_recbill.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("cas_paybill", "cas_recbill");
        if (EmptyUtil.isEmpty(rules)) {
            logger.info("[收付协同生成收款单]没有找到指定规则");
            // With no rules an empty list is returned, and pushBill then returns null for every
            // bill.
            return Collections.EMPTY_LIST;
        }
        //付款转收款,通用规则,自动重记
        rules = rules.stream().filter(r -> !(r.getId().equals(ConvertRuleIdEnum.RULE_TRANSUP_PAY_REC.getRuleId())
                || r.getId().equals(ConvertRuleIdEnum.AUTO_RENOTE_PAY_REV.getRuleId()))
                || r.getId().equals(ConvertRuleIdEnum.RULE_PAY_TO_REC_COORDINATION.getRuleId())).collect(Collectors.toList());
        // The filter above drops the fund-up and auto-renote rules but always keeps the
        // pay-to-receipt coordination rule. If more than one rule is left and some rules inherit
        // from the coordination rule, only those rules and the coordination rule itself are kept.
        if (rules.size() > 1) {
            List<String> inheritIds = getInheritIds();
            if (inheritIds != null && inheritIds.size() > 0) {
                rules = rules.stream().filter(r -> inheritIds.contains(r.getId()) || r.getId().equals(ConvertRuleIdEnum.RULE_PAY_TO_REC_COORDINATION.getRuleId())).collect(Collectors.toList());
            }
        }
        // Only rules whose isNormual is true are returned, so a rule that survives the earlier
        // filters can still be dropped here.
        rules = rules.stream().filter(r -> r.isNormual()).collect(Collectors.toList());
        return rules;
    }

    /**
     * 功能描述: 查询继承收付协同规则的转换规则主键
     *
     * @return List<String>
     */
    private static List<String> getInheritIds() {
        // Reads the rule table directly on the meta route, limited to cas_paybill-to-cas_recbill
        // rules with ftype '1'.
        String sql = "select fid, finheritpath from T_BOTP_ConvertRule where fsourceentitynumber='cas_paybill' and ftargetentitynumber='cas_recbill' and ftype = '1'";
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> ids = new ArrayList<>(10);
                while (rs.next()) {
                    String id = rs.getString("fid");
                    String inheritpath = rs.getString("finheritpath");
                    // finheritpath is a comma-separated list of rule ids. A rule is returned when
                    // that list contains the coordination rule id, e.g. a path of "X,<coordination
                    // id>" includes the rule. An empty or null path is ignored.
                    if (inheritpath != null && inheritpath.length() > 0) {
                        List<String> inheritIds = Arrays.asList(inheritpath.split(","));
                        if (inheritIds.contains(ConvertRuleIdEnum.RULE_PAY_TO_REC_COORDINATION.getRuleId())) {
                            ids.add(id);
                        }
                    }
                }
                return ids;
            }
        };
        return DB.query(DBRoute.meta, sql, null, action);
    }

    private static Map<String, Boolean> getSystemParamBooleans(Set<Long> orgIds, String Key) {
        // Null or empty organizations give an empty map without a lookup. isTrue in the caller
        // then treats every organization as not receiving.
        if (orgIds == null || orgIds.size() == 0) {
            return new HashMap<>();
        }
        Map<String, Boolean> returns = new HashMap<>(orgIds.size());
        List<Long> orgs = new ArrayList<>(orgIds);
        // The values for the given organizations are read under "cs047". Each is converted with
        // SystemParameterHelper.getBoolean and stored under the key the helper returned.
        Map<String, Object> sysParams = SystemParameterHelper.getSystemParamsByOrgIds(orgs, "cs047");
        for (Map.Entry<String, Object> sysParam : sysParams.entrySet()) {
            returns.put(sysParam.getKey(), SystemParameterHelper.getBoolean(sysParam.getValue()));
        }
        return returns;
    }

    /**
     * 功能描述: 查询指定ID的数据返回Map
     *
     * @param formId
     * @param selectFields
     * @param filtField
     * @param values
     * @return Map<Object,DynamicObject>
     */
    public static Map<Object, DynamicObject> queryDatas(String formId, String selectFields, String filtField, Set<Long> values) {
        // A null or empty id set returns an empty map without a query, so callers can pass sets
        // that getNeedQueryIds never created.
        if (values == null || values.size() == 0) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter(filtField, "in", values);
        return BusinessDataServiceHelper.loadFromCache(formId, selectFields, filter.toArray());
    }

    /**
     * 功能描述: 获取需要查询的资料ID
     *
     * @param payBills 付款单集合
     */
    public static Map<String, Set<Long>> getNeedQueryIds(DynamicObject[] payBills, Map<Long, Boolean> checkConds, boolean fromConvert) {
        // A fresh map is built on every call. It gets a key only when at least one id was added
        // under it, so get on an unused key returns null.
        Map<String, Set<Long>> returns = new HashMap<>(16);
        if (payBills == null || payBills.length == 0) {
            return returns;
        }
        for (DynamicObject payBill : payBills) {
            // When fromConvert is true, checkConds is never read and may be null. When it is
            // false, every bill needs an entry, because the Boolean is unboxed here.
            if (!(fromConvert || checkConds.get(payBill.getLong("id")))) {
                continue;
            }
            long payee = payBill.getLong("payee");//收款方
            if (CasHelper.isEmpty(payee)) {//1、收款方为空
                continue;
            }
            // Example: a supplier payee 5 with payee account 9 adds 5 under KEY_SUPPLIER and 9
            // under KEY_PAYEEACCTBANK. A company payee goes under KEY_ALLPAYEE.
            String payeetype = payBill.getString("payeetype");//1、收款类型(供应商/客户)
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
                addIds(returns, payee, KEY_SUPPLIER);
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                addIds(returns, payee, KEY_CUSTOMER);
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                addIds(returns, payee, KEY_ALLPAYEE);
            } else {
                continue;
            }
            // Bank ids are collected only for bills whose payee type was recognized. Zero or null
            // ids are dropped by addIds.
            addIds(returns, payBill.getLong("payeebank.id"), KEY_PAYEEBANK);
            addIds(returns, payBill.getLong("payeracctbank.id"), KEY_PAYERACCTBANK);
            addIds(returns, payBill.getLong("payeeacctbank"), KEY_PAYEEACCTBANK);
        }
        return returns;
    }

    private static void addIds(Map<String, Set<Long>> key_queryIds, Long id, String key) {
        // A null or 0 id means an unset reference and is not recorded.
        if (id == null || id == 0L) {
            return;
        }
        // The set for a key is created on first use, and duplicates collapse because it is a set.
        Set<Long> id_all = key_queryIds.computeIfAbsent(key, k -> new HashSet<>(16));
        id_all.add(id);
    }

    public static void addIds(Map<String, Set<Long>> key_queryIds, Set<Long> ids, String key) {
        // Null or empty input adds nothing and creates no empty set, so an unused key stays
        // absent.
        if (ids != null && ids.size() > 0) {
            Set<Long> id_all = key_queryIds.computeIfAbsent(key, k -> new HashSet<>(16));
            id_all.addAll(ids);
        }
    }

    private static boolean isTrue(Boolean boolValue) {
        // Null-safe unboxing: a missing map entry counts as false.
        return boolValue != null && boolValue;
    }

    /**
     * 功能描述: 查询收款银行帐户满足条件的银行
     *
     * @return Map<String , DynamicObject>:companyId!bankaccountnumber
     */
    public static Map<String, DynamicObject> queryMultiFilterBanks(DynamicObject[] payBills, Map<Object, DynamicObject> payeeacctbanks, Map<Long, Boolean> checkConds, boolean fromConvert) {
        // Null or empty input returns an empty map without a query.
        if (payBills == null || payBills.length == 0) {
            return new HashMap<>();
        }
        Set<String> filter_payeebanknum = new HashSet<>(payBills.length);
        Set<Long> orgIds = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            // With fromConvert true every bill with a payee is considered; otherwise only bills
            // marked eligible.
            if (fromConvert || isTrue(checkConds.get(payBill.getLong("id")))) {
                Long payee = payBill.getLong("payee");
                if (CasHelper.isEmpty(payee)) {
                    continue;
                }
                Long payeeacctbank = payBill.getLong("payeeacctbank");
                // A bill needs the account-number lookup when its payee account id is unset, or is
                // set but missing from the loaded accounts.
                if ((payeeacctbank != null && payeeacctbank != 0L && payeeacctbanks.get(payeeacctbank) == null)
                        || ((payeeacctbank == null || payeeacctbank == 0L))) {//收款账户为空，取收款账号筛选银行
                    filter_payeebanknum.add(payBill.getString("payeebanknum"));
                    // The organization added to the filter is the payer organization when
                    // fromConvert is true, and the payee id otherwise.
                    orgIds.add(fromConvert ? (Long) payBill.getDynamicObject("org").getPkValue() : payee);
                }
            }
        }
        Map<Object, DynamicObject> queryDatas = new HashMap<>(filter_payeebanknum.size());
        if (filter_payeebanknum.size() > 0) {
            QFilter banknumFilter = new QFilter("bankaccountnumber", "in", filter_payeebanknum);
            QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
            // Only accounts with the given numbers and status "normal" are loaded. The company
            // filter is a plain "in" on the organization ids when fromConvert is true; otherwise
            // AccountBankHelper builds it from the payee ids.
            QFilter companyFilter = fromConvert ? new QFilter("company", "in", orgIds) : AccountBankHelper.getAccountBankFilterByOrg(orgIds);
            queryDatas = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "company,id,openorg,bankaccountnumber,bank", new QFilter[]{banknumFilter, acctstatusFilter, companyFilter});
        }
        // The key is the account's company id, "!", then its account number, matching the lookup
        // in doGenReceivingBill. Collectors.toMap throws IllegalStateException if two loaded
        // accounts share a company and number.
        return queryDatas.values().stream().collect(Collectors.toMap(o -> (o.getLong("company.id") + "!" + o.getString("bankaccountnumber")), o -> o));
    }

    /**
     * 功能描述: 根据付款单,自动生成收款单
     *
     * @return void
     */
    public static void genReceivingBill(DynamicObject[] payBills) {
        // Public entry point for a batch; the work and the single save happen in
        // doGenReceivingBill.
        doGenReceivingBill(payBills);
    }

    /**
     * @description 获取CAS付款单，查询字段
     */
    public static void addFieldKeys(List<String> fieldKeys) {
        // Appends field names to the caller's list in the order given, without checking what the
        // list already holds. Names starting with e_ belong to the entry rows.
        fieldKeys.add("billstatus");   // 表头-单据状态
        fieldKeys.add("bizdate");    //业务日期
        fieldKeys.add("paymenttype"); //付款类型
        fieldKeys.add("payeetype"); //收款类型
        fieldKeys.add("description"); //摘要
        fieldKeys.add("issingle"); // 单笔/多笔
        fieldKeys.add("org");  // 付款方
        fieldKeys.add("payeracctcash"); //付款人现金账户
        fieldKeys.add("payeracctbank"); // 企业银行账户
        fieldKeys.add("payerbank"); // 付款银行
        fieldKeys.add("payee"); // 收款方
        fieldKeys.add("payeeformid"); // 收款方类型
        fieldKeys.add("payeename"); // 收款方名称
        fieldKeys.add("payeeaccformid"); // 收款银行账户表单formid
        fieldKeys.add("payeeacctbank"); // 收款银行账户id
        fieldKeys.add("payeebanknum");// 收款方银行账号
        fieldKeys.add("payeebank");   // 收款方银行
        fieldKeys.add("payeebankname");   // 收款银行名称
        fieldKeys.add("entrustorg");  // 委托组织
        fieldKeys.add("billno"); // 单据编号
        fieldKeys.add("inneraccount"); // 内部账户
        fieldKeys.add("actpayamt"); // 实付金额
        fieldKeys.add("currency"); // 币别
        fieldKeys.add("exchangerate"); // 汇率
        fieldKeys.add("localamt");  // 本位币金额
        fieldKeys.add("settletype"); // 结算方式
        fieldKeys.add("settletnumber");// 结算号
        fieldKeys.add("fundflowitem"); // 资金流向项目
        fieldKeys.add("usage");  // 用途
        fieldKeys.add("expectdate"); // 预计到账时间
        fieldKeys.add("reccountry"); // 收款方国家
        fieldKeys.add("recprovince"); // 收款方省
        fieldKeys.add("reccity"); // 收款方城市
        fieldKeys.add("recaccbankname"); // 收款方开户行
        fieldKeys.add("recbanknumber"); // 收款方银行账号
        fieldKeys.add("sourcetype"); // 来源方式
        fieldKeys.add("entrance"); // 入账选项
        fieldKeys.add("sourcebilltype"); // 来源单据类型
        fieldKeys.add("sourcebillnumber"); // 来源单据编号
        fieldKeys.add("draftbill"); // 是否有票据
        fieldKeys.add("ispersonpay"); // 是否代付个人
        fieldKeys.add("e_actamt"); // 实付本币
        fieldKeys.add("e_localamt"); // 折合金额
        fieldKeys.add("e_fundflowitem"); // 资金流向项目
        fieldKeys.add("e_remark"); // 备注
        fieldKeys.add("e_payableAmt"); // 应付金额
        fieldKeys.add("e_lockAmt"); // 本次锁定金额
        fieldKeys.add("e_unlockAmt"); // 锁定前金额
        fieldKeys.add("e_sourcebillid"); // 源头单据ID
        fieldKeys.add("e_sourcebillentryid"); // 源头单据分录ID
        fieldKeys.add("settleorg"); // 核算组织
        fieldKeys.add("payeetype"); // 收款类型
        fieldKeys.add("payee"); // 收款方
        fieldKeys.add("modifier"); // 修改人
        fieldKeys.add("paymentchannel"); // 支付渠道
        fieldKeys.add("payee");
        fieldKeys.add("payeename");
        fieldKeys.add("itempayee");
        fieldKeys.add("itempayeetype");
        fieldKeys.add("e_payableamt");
        fieldKeys.add("payeebanknum");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("isdiffcur");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("dpamt");
        fieldKeys.add("dpexchangerate");
        fieldKeys.add("dplocalamt");
        fieldKeys.add("lossamt");
        fieldKeys.add("iscrosspay");
        fieldKeys.add("contractno");
        fieldKeys.add("recswiftcode");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("crosstrantype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeeacctbank");
        fieldKeys.add("creator");
        fieldKeys.add("billno");
        fieldKeys.add("isheadpush");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourceentry");
        fieldKeys.add("entry");
        fieldKeys.add("e_unsettledamt");
        fieldKeys.add("feepayer");
        fieldKeys.add("feeactbank");
        fieldKeys.add("feecurrency");
        fieldKeys.add("fee");
        fieldKeys.add("totalpayamt");           //付款总金额
        fieldKeys.add("e_unsettledlocalamt");   //未结算金额(本位币)
        fieldKeys.add("e_payableamt");          //付款组织原币金额
        fieldKeys.add("e_payablelocamt");       //付款组织本位币金额
        fieldKeys.add("e_material");            //物料
        fieldKeys.add("e_discountamt");         //折扣原币金额
        fieldKeys.add("e_discountlocamt");      //折扣本位币
        fieldKeys.add("e_actamt");              //本次实付原币
        fieldKeys.add("e_localamt");            //本次实付本位币
        fieldKeys.add("e_lockamt");             //本次锁定本位币
        fieldKeys.add("e_unlockamt");           //锁定前本位币金额
        fieldKeys.add("e_settledamt");      //结算金额(原币)
        fieldKeys.add("e_unsettledamt");    //未结算金额(原币)
        fieldKeys.add("e_expenseitem");
        fieldKeys.add("e_fundflowitem");
        fieldKeys.add("e_corebilltype");
        fieldKeys.add("e_scheid");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("e_remark");
        fieldKeys.add("entrustorg");
        fieldKeys.add("e_settleorg");
        fieldKeys.add("payquotation"); //付款报价方式
        fieldKeys.add("exratedate"); //汇率依据
        fieldKeys.add("exratetable"); //汇率表
        fieldKeys.add("exchangerate"); //汇率
        fieldKeys.add("dpexratedate"); //定金汇率依据
        fieldKeys.add("dpexratetable"); //定金汇率表
        fieldKeys.add("agreedrate"); //协议汇率
        fieldKeys.add("dppayquotation"); //定金付款报价
        fieldKeys.add("agreedquotation"); //协议报价
        fieldKeys.add("basecurrency"); //本位币币别
        fieldKeys.add("settletype");
        // String.join builds the property path "settletype.settlementtype", a field reached
        // through the settlement type reference.
        fieldKeys.add(String.join(".", "settletype", "settlementtype"));
        fieldKeys.add("settletnumber");
        fieldKeys.add("billtype");
        fieldKeys.add("singlestream"); // 隐藏字段-是否零单/整单流程
        fieldKeys.add("paymentterm"); //收付方式 字段（收）
        fieldKeys.add("payernumber"); //付款银行联行号
        fieldKeys.add("paymentidentify"); //付款方识别号

        fieldKeys.add("inforpayment"); //钉钉通知付款方（收）
        fieldKeys.add("recemail"); //收款方邮箱
        fieldKeys.add("informrecemail"); //通知收款方邮箱（收）

        fieldKeys.add("paymentterm"); //付款方式
        fieldKeys.add("paymentfps"); //付款推送fps返回状态
        fieldKeys.add("paymentareacode"); //收款方地区码
        fieldKeys.add("settlestatus");

        fieldKeys.add("unsettleamount"); //未结算原币合计（收）
        fieldKeys.add("unsettleamountbase"); //未结算本位币合计（收）
        fieldKeys.add("settleamount"); //已结算原币合计（收）
        fieldKeys.add("settleamountbase"); //已结算本位币合计（收）

        fieldKeys.add("e_settledlocalamt"); //结算金额(本位币)（收）
        fieldKeys.add("payeenumber"); //收款方统一社会信用代码
        fieldKeys.add("relateotherflow");

        fieldKeys.add("matchamountrec");
        fieldKeys.add("unmatchamountrec");
        fieldKeys.add("matchamountpay");
        fieldKeys.add("unmatchamountpay");

        fieldKeys.add("paymentidentify");
        fieldKeys.add("matchflag");
        fieldKeys.add("billstatus");

        fieldKeys.add("entry");
        fieldKeys.add("entry.e_sourcebillid");
        fieldKeys.add("entry.e_sourcebillid"); // 源头单据ID
        fieldKeys.add("sourcebilltype"); // 来源单据类型
        fieldKeys.add("entrance"); // 入账选项
        fieldKeys.add("entrance");
        fieldKeys.add("entry.e_paymenttype");
        fieldKeys.add("uniformsocialcreditcode");
        fieldKeys.add("businesstype"); //业务类型
        fieldKeys.add("institutioncode"); //付款行代码
        fieldKeys.add("institutionname"); //收款方银行名称
        fieldKeys.add("multipaymenttype"); //多支付方式
        fieldKeys.add("iswaitsche"); // 隐藏字段-是否零单待制单推结算
        fieldKeys.add("priority"); //优先级别
        fieldKeys.add("changestatus"); //变更状态
        fieldKeys.add("matchflagmsg");
        fieldKeys.add("istop");

        fieldKeys.add("entrybizdate");
        // Dotted names such as "entry.e_sourcebillid" reach a field inside the entry collection
        // rather than the bill header.
        fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));

        // These three paths reach fields of the cas_draftinfo entry.
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "entry", "e_scheid"));
        fieldKeys.add("entry_lk");
        fieldKeys.add("billhead_lk");

        fieldKeys.add("contractnumber");
        fieldKeys.add("paydate");
        fieldKeys.add("payeeacctcash");
        fieldKeys.add("e_corebillid");
        fieldKeys.add("isfromwriteoff");
        fieldKeys.add("payeeenname");

        //供应商银行账号
        fieldKeys.add("supplierBankId");
        //收款方币别
        fieldKeys.add("payeecurrency");

    }

    /**
     * 功能描述: 根据付款单,自动生成收款单
     *
     * @return void
     */
    public static void genReceivingBill(DynamicObject payBill) {
        // Wraps one bill in an array so that it goes through the same batch path and save.
        genReceivingBill(new DynamicObject[]{payBill});
    }

    public static Boolean isSCM_CQConfig() {
        // Stays null if the remote call throws, so any failure counts as not configured.
        Object result = null;
        try {
            // Calls the remote isCQConfig service with no arguments. The exception is logged only
            // at info level and is not rethrown.
            result = DispatchServiceHelper.invokeBizService(
                    "scm",
                    "pur",
                    "IBillGenericService",
                    "isCQConfig",
                    new Object[]{});
        } catch (Exception e) {
            logger.info("===未开启供应商协同");
        }

        // True only when a result exists and its string form parses as "true", case-insensitively,
        // per Boolean.parseBoolean. The method always returns one of the two Boolean constants,
        // never null.
        if (CasHelper.isNotEmpty(result) && Boolean.parseBoolean(result.toString())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static void delPurPay(Object[] paybillIds) {
        // Collects, for each payment bill id, the first pur_pay bill found downstream.
        // getTargetBill casts the id to Long, so each element must be a Long.
        List<Object> ids = new ArrayList<>();
        for (Object id : paybillIds) {
            DynamicObject purPay = getTargetBill("cas_paybill", id, "pur_pay");
            if (null != purPay) {
                ids.add(purPay.getPkValue());
            }
        }
        // With no downstream bills found, no remote call and no transaction are made.
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Object> map = new HashMap<>();
            map.put("ids", ids);
            map.put("entityName", "pur_pay");

            // TX.requiresNew runs the remote un-audit-and-delete in a new transaction. The finally
            // block always closes the handle, even when the KDBizException below is thrown.
            TXHandle tx = TX.requiresNew();
            try {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[]{map});
                // The service reports failure through a "success" flag, and its "message" becomes
                // the text of the KDBizException.
                boolean success = (boolean) result.get("success");
                if (!success) {
                    throw new KDBizException((String) result.get("message"));
                }
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }
    }

    /**
     * 查找下游单据
     */
    public static DynamicObject getTargetBill(String currEntity, Object currEntityId, String targetEntity) {
        // The tracker returns downstream ids grouped by entity name. Only the group for
        // targetEntity is used, and only one full bill is loaded from it.
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity, new Long[]{(Long) currEntityId});
        return getBillFromBotpMap(targetEntity, botpMap);
    }

    /**
     * 批量查询下游单据
     */
    private static DynamicObjectCollection getTargetBill(String currEntity, String selectFields,
                                                         Set<Long> currEntityIds, String targetEntity) {
        // Null or empty ids return null without a tracker call. Callers pass the result through
        // dyColToMap, which turns null into an empty map.
        if (currEntityIds == null || currEntityIds.size() == 0) {
            return null;
        }
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity,
                currEntityIds.toArray(new Long[0]));
        return getBillFromBotpMapBatch(targetEntity, selectFields, botpMap);
    }

    private static DynamicObject getBillFromBotpMap(String entityName, Map<String, HashSet<Long>> map) {
        DynamicObject sourceBill = null;
        HashSet<Long> sourceIds = map.get(entityName);
        if (!CollectionUtils.isEmpty(sourceIds)) {
            // The id comes from a HashSet, so if several target bills exist, which one is loaded
            // is not defined.
            Long id = sourceIds.iterator().next();
            sourceBill = BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        return sourceBill;
    }

    private static DynamicObjectCollection getBillFromBotpMapBatch(String entityName, String selectFields,
                                                                   Map<String, HashSet<Long>> map) {
        // A null map or a missing entity group gives null instead of an empty collection.
        Set<Long> sourceIds = map == null ? null : map.get(entityName);
        if (!CollectionUtils.isEmpty(sourceIds)) {
            QFilter filter = new QFilter("id", "in", sourceIds);
            // Runs a plain query for only the selected fields of all matching ids at once.
            return QueryServiceHelper.query(entityName, selectFields, filter.toArray());
        }
        return null;
    }

    public static Map<Long, Boolean> isPushPurPay(DynamicObject[] payBills) {
        // A bill gets true only when all of these hold: isNeedDo passes for its id, its payee type
        // is "bd_supplier", the payee supplier was loaded with issuppcolla true, and its payment
        // type has ispartpayment true. Every other bill gets false.
        Map<Long, Boolean> returns = new HashMap<>(payBills.length);
        Set<Long> payBillIds = Arrays.stream(payBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // One tracker call and query covers all bills, loading only the ids of downstream
        // pur_pay bills. When any exist, each payment bill is then checked on its own so that the
        // map is keyed by payment bill id.
        DynamicObjectCollection purPayBills = getTargetBill("cas_paybill", "id", payBillIds, "pur_pay");
        Map<Long, DynamicObject> purPayBillsMap = new HashMap<>(payBills.length);
        if (purPayBills != null && !purPayBills.isEmpty()) {
            for (Long id : payBillIds) {
                DynamicObjectCollection targets = getTargetBill("cas_paybill", "id", Collections.singleton(id), "pur_pay");
                if (targets != null && !targets.isEmpty()) {
                    purPayBillsMap.put(id, targets.get(0));
                }
            }
        }
        // Suppliers are queried only for bills that pass isNeedDo, and the result is keyed by
        // supplier id for the lookup below.
        DynamicObjectCollection payees = queryPayees(payBills, purPayBillsMap);
        Map<Long, DynamicObject> payeesMap = dyColToMap(payees);
        for (DynamicObject payBill : payBills) {
            boolean needPut = false;
            Long payBillId = payBill.getLong("id");
            if (isNeedDo(purPayBillsMap, payBillId)) {
                String payeetype = payBill.getString("payeetype");//1、收款类型(供应商/客户)
                if (payeetype.equals("bd_supplier")) {
                    try {
                        DynamicObject supplier = payeesMap.get(payBill.getLong("payee"));
                        // The lambda reads supplier directly rather than its argument. A supplier
                        // missing from the map gives false.
                        boolean issuppcolla = Optional.ofNullable(supplier).map(vaule -> supplier.getBoolean("issuppcolla")).orElse(false);
                        if (issuppcolla) {//是否开启供应商协同支付
                            DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
                            boolean ispartpayment = paymenttype.getBoolean("ispartpayment");//是否支持部分支付 -- 供应商协同时的限制
                            if (ispartpayment) {
                                needPut = true;
                            }
                        }
                    } catch (Exception e) {
                        needPut = false;
                    }
                }
            }
            returns.put(payBillId, needPut);
        }
        return returns;
    }

    private static boolean isNeedDo(Map<Long, DynamicObject> purPayBillMaps, Long payBillId) {
        // True when the map is null or has no entry under the given payment bill id.
        return purPayBillMaps == null || purPayBillMaps.get(payBillId) == null;
    }

    private static DynamicObjectCollection queryPayees(DynamicObject[] payBills, Map<Long, DynamicObject> purPayBillsMap) {
        // Every payee id of a bill passing isNeedDo is collected and looked up in bd_supplier,
        // whatever the bill's payee type.
        Set<Long> payeeIds = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            if (!isNeedDo(purPayBillsMap, payBill.getLong("id"))) {
                continue;
            }
            payeeIds.add(payBill.getLong("payee"));
        }
        // Returns null when no ids were collected; dyColToMap then yields an empty map.
        if (payeeIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", payeeIds);
            return QueryServiceHelper.query("bd_supplier", "id,issuppcolla", filter.toArray());
        }
        return null;
    }

    private static Map<Long, DynamicObject> dyColToMap(DynamicObjectCollection dyCols) {
        // Null becomes an empty map. Collectors.toMap throws if two rows share an id.
        return dyCols == null ? new HashMap<>() : dyCols.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

    public static boolean isEntrustTargetPayBill(DynamicObject payBill) {
        // True only when applyorg has a value and the source bill type is cas_paybill, that is,
        // the bill was produced from another payment bill and carries an apply organization.
        return CasHelper.isNotEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype"));
    }
}
