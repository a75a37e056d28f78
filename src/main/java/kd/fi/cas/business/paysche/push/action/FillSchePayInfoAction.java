/*
 * Fills the header and entry fields of payment bills generated from payment schedules, using
 * values carried by each schedule and base data looked up by id. The constructor picks one master
 * schedule per batch of merged payments. doExecute maps each bill entry id to its schedule through
 * the link infos and loads org-level book date parameters and cash initialisation data. It then
 * takes every lookup map from the shared ExecutorCommonResource, so setCommonResource must be
 * called first. Next it groups schedules by batch and fills fund bills and draft bills. Last, it
 * hands each bill to the secondary-field extension point.
 */
package kd.fi.cas.business.paysche.push.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.paysche.IPayScheSecondaryFieldFill;

/**
 * 带出主要付款信息
 */
public class FillSchePayInfoAction extends AbstractActionChain {

    /**
     * Logs an error when a null bill reaches dealSecondaryField, and an info line before the
     * extension point is called.
     */
    private static final Log logger = LogFactory.getLog(FillSchePayInfoAction.class);

    /**
     * Compared with the schedule's draft settle type in fillBillInfo. On a match, the settle
     * number comes from the schedule's lcarrival number and the payer bank from the draft pay
     * account.
     */
    private static final String SETTLE_TYPE_ARRIVAL = "7";
    /**
     * Group key used in doExecute for schedules with an empty batch number. That group is filled
     * from the context's bill lists, not from the batch-keyed bill maps.
     */
    private static final String SINGLE_PAY_SCHEDULE = "Single_Pay_Schedule"; // 单条付款计划

    /**
     * Supplies the schedule infos and link infos, and holds the generated bills both keyed by
     * batch number and in plain lists.
     */
    private PushContext context;
    //币别
    private Map<Long, DynamicObject> currencyMap;
    //资金用途
    private Map<Long, DynamicObject> fundUsageMap;
    //结算方式
    private Map<Long, DynamicObject> settleTypeMap;
    //付款银行账户
    private Map<Long, DynamicObject> acctBankMap;
    //现金账户
    private Map<Long, DynamicObject> cashAcctMap;
    //申请币别
    private Map<Long, DynamicObject> applyCurrencyMap;
    //我方汇率表
    private Map<Long, DynamicObject> exratetableMap;
    //票据档案
    private Map<Long, DynamicObject> drafttableMap;
    //交易类型
    private Map<Long, DynamicObject> tranTypeMap;
    //付款单（明细Entry实体的id）-->推单对象
    private Map<Long, PaySchePayInfo> payEntryIdToScheInfoMap;
    //公共资源
    private ExecutorCommonResource executorCommonResource;

    /** 组织信息为key，系统参数对象为值 */
    private Map<String,Object> bookDateAsPayParamMap;
    /** 组织信息为key，出纳初始化信息为值 */
    private Map<Long, DynamicObject> cashInitMap;

    /** 批次号为key，合并付款的主付款计划信息为值 */
    private final Map<String, PaySchePayInfo> masterPayScheInfoMap;

    /**
     * masterPayScheInfoMap is built here from the context's schedule list as it stands at
     * construction.
     */
    public FillSchePayInfoAction(PushContext context) {
        this.context = context;
        // Keeps only schedules that are both merged and master, one per batch number. If two
        // masters share a batch, the merge function keeps the first one met.
        masterPayScheInfoMap = this.context.getPayInfoList().stream()
                .filter(p -> p.isMergeFlag() && p.isMasterData())
                .collect(Collectors.toMap(PaySchePayInfo::getBatchSeqNo, p -> p, (p1, p2) -> p1));
    }

    /**
     * Precondition: setCommonResource has been called, because every lookup map is read from
     * executorCommonResource without a check.
     */
    @Override
    public void doExecute() {
        List<PushLinkInfo> linkedList = context.getLinkInfoList();

        // Indexes schedules by schedule id. A repeated id keeps the later schedule, because put
        // overwrites.
        Map<Long, PaySchePayInfo> scheIdToScheInfoMap = new HashMap<>(context.getPayInfoList().size());
        this.payEntryIdToScheInfoMap = new HashMap<>(linkedList.size());

        for (PaySchePayInfo scheInfo : context.getPayInfoList()) {
            scheIdToScheInfoMap.put(scheInfo.getScheId(), scheInfo);
        }

        // Each link ties one generated bill entry id to a schedule id, so the fill methods can
        // find the schedule behind any entry.
        for (PushLinkInfo linkInfo : linkedList) {
            PaySchePayInfo scheInfo = scheIdToScheInfoMap.get(linkInfo.getPayScheId());
            payEntryIdToScheInfoMap.put(linkInfo.getPayBillEntryId(), scheInfo);
        }

        // Both org-keyed maps must be loaded before any fill method runs, because fillBookDate
        // reads them for every bill header.
        this.bookDateAsPayParamMap = loadBookDateAsPayParam();

        this.cashInitMap = loadCashInitMap();

        // Copied into fields once per run, so the fill helpers can turn the ids held by schedules
        // into base data objects without further queries.
        currencyMap = executorCommonResource.getCurrencyMap();
        fundUsageMap = executorCommonResource.getFundUsageMap();
        settleTypeMap = executorCommonResource.getSettleTypeMap();
        acctBankMap = executorCommonResource.getAcctBankMap();
        cashAcctMap = executorCommonResource.getCashAcctMap();
        applyCurrencyMap = executorCommonResource.getApplyCurrencyMap();
        exratetableMap = executorCommonResource.getExratetableMap();
        drafttableMap = executorCommonResource.getDrafttableMap();
        tranTypeMap = executorCommonResource.getTranTypeMap();
        boolean paymentTypeBoolean = false;

        //按批次号分组
        Map<String, List<PaySchePayInfo>> batchNoPayInfoMap = new HashMap<>(16);
        // Groups schedules by batch number, and all schedules with an empty batch share the
        // SINGLE_PAY_SCHEDULE group. For example, batches A, A and empty give group A with two
        // schedules and SINGLE_PAY_SCHEDULE with one.
        for(PaySchePayInfo paySchePayInfo : this.context.getPayInfoList()){
            String batchNo = paySchePayInfo.getBatchSeqNo();
            if(StringUtils.isEmpty(batchNo)){
                batchNo = SINGLE_PAY_SCHEDULE;
            }

            List<PaySchePayInfo> paySchePayInfos = batchNoPayInfoMap.get(batchNo);

            if(paySchePayInfos == null){
                paySchePayInfos = new ArrayList<>(10);
                batchNoPayInfoMap.put(batchNo, paySchePayInfos);
            }

            paySchePayInfos.add(paySchePayInfo);
        }

        for(Map.Entry<String, List<PaySchePayInfo>> batchNoPayInfo : batchNoPayInfoMap.entrySet()){
            List<PaySchePayInfo> payInfoList = batchNoPayInfo.getValue();
            String batchNo = batchNoPayInfo.getKey();
            // Reset for each group, so a batch with mixed payment types does not force the default
            // payment type onto groups handled later.
            paymentTypeBoolean = false;

            //查看是否有多种付款类型
            List<Long> PaymentTypeList = payInfoList.stream().map(o -> o.getPaymentType()).distinct().collect(Collectors.toList());
            // Stays null unless the batch mixes payment types, and it is only written to the
            // header when paymentTypeBoolean is true.
            DynamicObject paymentBillType = null;

            //批次业务拆单
            if (!SINGLE_PAY_SCHEDULE.equals(batchNo)) {
                // A batch with more than one distinct payment type gets the default payment bill
                // type on the header, and each entry later gets its own type. For example,
                // schedules with types 101, 101 and 102 give a distinct list of size 2 here.
                if(null != PaymentTypeList && PaymentTypeList.size() > 1){
                    paymentTypeBoolean = true;
                    paymentBillType = executorCommonResource.getDefaultPaymentBillType();
                }

                // A batch maps to at most one fund bill and one draft bill in the context, and
                // either may be missing.
                DynamicObject fundPayBill = this.context.getFundPayBills().get(batchNo);
                if(fundPayBill != null){
                    fillFundInfo(fundPayBill, paymentTypeBoolean, paymentBillType);
                }

                DynamicObject billPayBill = this.context.getBillPayBills().get(batchNo);
                if(billPayBill != null){
                    fillBillInfo(billPayBill, paymentTypeBoolean, paymentBillType);
                }
            } else {
                // The context lists are filled only when at least one schedule has an empty batch
                // number. They always receive paymentTypeBoolean false, so their header payment
                // type is left as it was.
                List<DynamicObject> fundPayBillList = this.context.getFundPayBillList();
                if(fundPayBillList.size() > 0){
                    for(DynamicObject fundPay : fundPayBillList){
                        fillFundInfo(fundPay, paymentTypeBoolean, paymentBillType);
                    }
                }

                List<DynamicObject> billPayBillList = this.context.getBillPayBillList();
                if(billPayBillList.size() > 0){
                    for(DynamicObject billPay : billPayBillList){
                        fillBillInfo(billPay, paymentTypeBoolean, paymentBillType);
                    }
                }
            }
        }

        //处理二开扩展字段
        Map<String, DynamicObject> billPays = this.context.getBillPayBills();
        Map<String, DynamicObject> fundPayBills = this.context.getFundPayBills();

        // Extension fields are applied after all standard filling, so plugins see the completed
        // bills. Every bill in both maps and both lists is passed on.
        for (Map.Entry<String, DynamicObject> billPay : billPays.entrySet()) {
            DynamicObject payBill = billPay.getValue();
            dealSecondaryField(payBill);
        }
        for (Map.Entry<String, DynamicObject> fundPayBill : fundPayBills.entrySet()) {
            DynamicObject payBill = fundPayBill.getValue();
            dealSecondaryField(payBill);
        }

        List<DynamicObject> fundPayBillList = this.context.getFundPayBillList();
        for(DynamicObject fundPay : fundPayBillList){
            dealSecondaryField(fundPay);
        }
        List<DynamicObject> billPayBillList = this.context.getBillPayBillList();
        for(DynamicObject billPay : billPayBillList){
            dealSecondaryField(billPay);
        }

    }

    /**
     * Takes the secondary fields from the schedule behind the bill's first entry only and passes
     * them with the bill to the IPayScheSecondaryFieldFill extension point. Bills without entries,
     * and schedules with no secondary fields, are skipped.
     */
    private void dealSecondaryField(DynamicObject paybill) {

        if (EmptyUtil.isEmpty(paybill)) {
            logger.error(String.format("付款处理对象 paybill 为空: %s", paybill));
            return;
        }
        DynamicObjectCollection entryList = paybill.getDynamicObjectCollection("entry");
        if (EmptyUtil.isNoEmpty(entryList)) {
            //取第一条明细对应的付款计划信息
            Long entryId = entryList.get(0).getLong("id");
            PaySchePayInfo payInfo = payEntryIdToScheInfoMap.get(entryId);
            Map<String, Object> secondaryFields = payInfo.getSecondaryFields();
            if (EmptyUtil.isNoEmpty(secondaryFields)) {
                //-- 付款计划推单生产付款单过程，填充扩展字段值扩展点，针对每种单据类型支持填充符合当前系统的二开扩展字段信息
                logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.paysche.interest.IPayScheSecondaryFieldFill");
                // A proxy is created for each bill that qualifies. The lambda returns null because
                // the call's result is not used.
                PluginProxy<IPayScheSecondaryFieldFill> pluginProxy =
                        PluginProxy.create(IPayScheSecondaryFieldFill.class,
                                "kd.sdk.fi.cas.extpoint.paysche.interest.IPayScheSecondaryFieldFill");
                pluginProxy.callReplace(proxy -> {
                    proxy.fillSecondaryFields(secondaryFields, paybill);
                    return null;
                });
            }
        }
    }

    /**
     * Header fields come from the schedule of the first entry only. Every entry then gets its own
     * fund usage, schedule amount and schedule id, and in a mixed-type batch its own payment type.
     */
    private void fillFundInfo(DynamicObject payBill, boolean paymentTypeBoolean, DynamicObject paymentBillType){
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        if(paymentTypeBoolean){
            payBill.set("paymenttype", paymentBillType);
        }
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            Long entryId = entry.getLong("id");
            PaySchePayInfo payInfo = payEntryIdToScheInfoMap.get(entryId);
            //第一条更新汇率等单头字段
            if (i == 0) {
                // Both currency ids are unboxed here and in the later equals test, so they must be
                // non-null. Equal ids set isdiffcur false, and different ids set it to "1" further
                // down.
                if (payInfo.getApplyCurrencyId().compareTo(payInfo.getCurrencyId()) == 0){
                    payBill.set("isdiffcur", false);
                }
                //是否跨境支付
                payBill.set("iscrosspay", Boolean.FALSE);
                // The bill currency is the schedule's apply currency. The schedule's own currency
                // goes to dpcurrency only when the two differ.
                payBill.set("currency", applyCurrencyMap.get(payInfo.getApplyCurrencyId()));
                //设置结算方式
                payBill.set("settletype", settleTypeMap.get(payInfo.getSettleTypeId()));
                //设置付款方账号
                payBill.set("payeracctbank", acctBankMap.get(payInfo.getAcctBankId()));
                //设置业务分类
                if(!settleTypeMap.isEmpty()){
                    payBill.set("businesstype", payInfo.getBusinessType());
                }
                //设置业务分类，当业务分类为WALLETUP时，设置机构编码和机构名称
                if(!settleTypeMap.isEmpty()){
                    payBill.set("businesstype", payInfo.getBusinessType());
                    // Institution code and name are copied only when the business type equals the
                    // WALLETUP value.
                    if(PayBusinessTypeEnum.WALLETUP.getValue().equals(payInfo.getBusinessType())){
                        payBill.set("institutioncode", payInfo.getInstitutionCode());
                        payBill.set("institutionname", payInfo.getInstitutionName());
                    }
                }
                //设置付款方银行
                DynamicObject bank = acctBankMap.get(payInfo.getAcctBankId());
                // The payer bank is the bank field of the payer bank account. It is left unchanged
                // when the account id is not in acctBankMap.
                if (EmptyUtil.isNoEmpty(bank)) {
                    payBill.set("payerbank", bank.getDynamicObject("bank"));
                }
                //设置付款方现金账户
                payBill.set("payeracctcash", cashAcctMap.get(payInfo.getCashAcctId()));
                //设置期望付款日期
                payBill.set("expectdate", payInfo.getExpectDate());
                // expectdate is always copied, even when null. bizdate is overwritten only when
                // the schedule carries an expected pay date.
                if(payInfo.getExpectPayDate() != null){
                    payBill.set("bizdate", payInfo.getExpectPayDate());
                }

                // 账务日期同付款日期逻辑
                fillBookDate(payBill, payInfo);

                //设置付款通道
                payBill.set("paymentchannel", payInfo.getPayChannel());

                //设置用途
                payBill.set("usage", payInfo.getTransferpost());
                //设置跨境交易类型
                payBill.set("crosstrantype", tranTypeMap.get(payInfo.getCrossTranTypeId()));

                // Order matters here: exratetable is set on the bill before getDpExchangeRate
                // reads it back from the bill. calculateAmt runs last, after the agreed rate and
                // our-side rate are in place.
                if(!payInfo.getApplyCurrencyId().equals(payInfo.getCurrencyId())){
                    //设置多币别
                    payBill.set("isdiffcur", "1");
                    //设置汇率表
                    payBill.set("dpcurrency", currencyMap.get(payInfo.getCurrencyId()));
                    payBill.set("dpexratetable", exratetableMap.get(payInfo.getExratetableId()));
                    payBill.set("exratetable", exratetableMap.get(payInfo.getExratetableId()));
                    //设置约定汇率
                    payBill.set("agreedrate", payInfo.getExchangerate());
                    //设置约定汇率换算方式
                    if (EmptyUtil.isNoEmpty(payInfo.getQuotation())) {
                        payBill.set("agreedquotation", payInfo.getQuotation());
                    }
                    //设置我方汇率
                    payBill.set("dpexchangerate", this.getDpExchangeRate(payBill,
                            currencyMap.get(payInfo.getCurrencyId())));

                    PaymentFillPropHelper.calculateAmt(payBill, true, true);
                }

                // 设置收款方信息
                setRecInfo(payBill, payInfo);

            }
            //设置资金用途
            entry.set("e_fundflowitem", fundUsageMap.get(payInfo.getFundUsageId()));
            //应付金额
            entry.set("e_payableamt", payInfo.getScheAmt());
            //付款计划id
            entry.set("e_scheid", payInfo.getScheId());
            //设置付款类型
            if(paymentTypeBoolean && EmptyUtil.isNoEmpty(payInfo.getPaymentType())){
                // Loaded from cas_paymentbilltype once per entry, so a mixed batch issues one
                // query per entry.
                DynamicObject paymentType = BusinessDataServiceHelper.loadSingle(payInfo.getPaymentType(), "cas_paymentbilltype");
                entry.set("e_paymenttype", paymentType);
            }
            //构建资金付款时去除票据信息
            if (!"cdm_drafttradebill".equals(payBill.getString("sourcebilltype"))){
                // 票据号码
                payBill.set("settletnumber", null);
                // 清除票据
                payBill.set("draftbill", null);
                // 清除票据信息
                DynamicObjectCollection draftBillInfoDOC = payBill.getDynamicObjectCollection("cas_draftinfo");
                // Runs on every entry for fund bills whose source type is not cdm_drafttradebill.
                // Each pass clears the settle number, the draft bill and all cas_draftinfo rows to
                // the same end state.
                draftBillInfoDOC.clear();
            }
        }
    }

    /**
     * Draft-bill counterpart of fillFundInfo. The header uses the schedule's draft settle type,
     * draft pay channel and draft pay account, and entries take the draft bill amount. Draft bill
     * ids from all entries are gathered so the multi-valued draftbill field is set once after the
     * loop.
     */
    private void fillBillInfo(DynamicObject payBill, boolean paymentTypeBoolean, DynamicObject paymentBillType){
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        if(paymentTypeBoolean){
            payBill.set("paymenttype", paymentBillType);
        }
        // Collects draft ids across all entries. Ids repeated by several schedules are kept and
        // passed to the load as they are.
        List<Long> draftBillIds = new ArrayList<>();
        // Holds the first entry's draft pay account, so the payer bank can be set after the loop
        // when draft bills exist.
        Long draftBankId = null;
        for (int i = 0; i < entryList.size(); i++) {
            DynamicObject entry = entryList.get(i);
            Long entryId = entry.getLong("id");
            PaySchePayInfo payInfo = payEntryIdToScheInfoMap.get(entryId);
            //第一条更新汇率等单头字段
            if (i == 0) {
                if (payInfo.getApplyCurrencyId().compareTo(payInfo.getCurrencyId()) == 0){
                    payBill.set("isdiffcur", false);
                }
                payBill.set("currency", applyCurrencyMap.get(payInfo.getApplyCurrencyId()));
                // Uses the draft settle type id, not the fund settle type id used by fillFundInfo.
                payBill.set("settletype", settleTypeMap.get(payInfo.getDraftSettleTypeId()));
                if(payInfo.getExpectPayDate() != null){
                    payBill.set("bizdate", payInfo.getExpectPayDate());
                }

                // 账务日期同付款日期逻辑
                fillBookDate(payBill, payInfo);

                payBill.set("expectdate", payInfo.getExpectDate());
                payBill.set("paymentchannel", payInfo.getDraftpaychannel());
                payBill.set("payeracctbank", acctBankMap.get(payInfo.getDraftPayAcctId()));
                if(!settleTypeMap.isEmpty()){
                    payBill.set("businesstype", payInfo.getBusinessType());
                    //设置业务分类，当业务分类为WALLETUP时，设置机构编码和机构名称
                    if(PayBusinessTypeEnum.WALLETUP.getValue().equals(payInfo.getBusinessType())){
                        payBill.set("institutioncode", payInfo.getInstitutionCode());
                        payBill.set("institutionname", payInfo.getInstitutionName());
                    }
                }
                draftBankId = payInfo.getDraftPayAcctId();

                if(!payInfo.getApplyCurrencyId().equals(payInfo.getCurrencyId())){
                    //设置多币别
                    payBill.set("isdiffcur", "1");
                    //设置汇率表
                    payBill.set("dpcurrency", currencyMap.get(payInfo.getCurrencyId()));
                    payBill.set("dpexratetable", exratetableMap.get(payInfo.getExratetableId()));
                    payBill.set("exratetable", exratetableMap.get(payInfo.getExratetableId()));
                    //设置约定汇率
                    payBill.set("agreedrate", payInfo.getExchangerate());
                    //设置约定汇率换算方式
                    if (EmptyUtil.isNoEmpty(payInfo.getQuotation())) {
                        payBill.set("agreedquotation", payInfo.getQuotation());
                    }
                    //设置我方汇率
                    payBill.set("dpexchangerate", this.getDpExchangeRate(payBill,
                            currencyMap.get(payInfo.getCurrencyId())));
                    PaymentFillPropHelper.calculateAmt(payBill, true, true);
                }

                // 设置收款方信息
                setRecInfo(payBill, payInfo);
            }
            //设置轧差标识
            payBill.set("isbilldibs", payInfo.getIsbilldibs());
            //接收方id
            payBill.set("receiveid", payInfo.getReceiveId());

            // Written on every entry, so the last entry's schedule decides the settle number here.
            // That number is replaced later by the joined draft numbers when any draft ids were
            // collected.
            if(SETTLE_TYPE_ARRIVAL.equals(payInfo.getDraftSettleType())){
                payBill.set("settletnumber", payInfo.getLcarrivalNo());
                DynamicObject bank = acctBankMap.get(payInfo.getDraftPayAcctId());
                if (EmptyUtil.isNoEmpty(bank)) {
                    payBill.set("payerbank", bank.getDynamicObject("bank"));
                }
            }else {
                //去除票据号码
                payBill.set("settletnumber", null);
            }
            //金额
            BigDecimal draftBillAmt = payInfo.getDraftBillAmt();

            //设置资金用途
            entry.set("e_fundflowitem", fundUsageMap.get(payInfo.getFundUsageId()));
            //应付金额
            entry.set("e_payableamt", draftBillAmt);
            //付款计划id
            entry.set("e_scheid", payInfo.getScheId());
            //设置付款类型
            if(paymentTypeBoolean && EmptyUtil.isNoEmpty(payInfo.getPaymentType())){
                DynamicObject paymentType = BusinessDataServiceHelper.loadSingle(payInfo.getPaymentType(), "cas_paymentbilltype");
                entry.set("e_paymenttype", paymentType);
            }

            //设置票据集合
            if(!CollectionUtils.isEmpty(payInfo.getDraftBillIds())){
                // Adds the entry's draft ids to the list used after the loop.
                draftBillIds.addAll(payInfo.getDraftBillIds());
            }
            // 清除票据
            payBill.set("draftbill", null);
            // 清除票据信息
            DynamicObjectCollection draftBillInfoDOC = payBill.getDynamicObjectCollection("cas_draftinfo");
            if (i == 0) {
                draftBillInfoDOC.clear();
            }
            Map<Long, BigDecimal> draftInfoMap = payInfo.getDraftInfoMap();
            Map<Long, Long> draftIdLogIdMap = payInfo.getDraftIdLogIdMap();
            // Adds one cas_draftinfo row per draft id in the schedule's draftInfoMap. Each row
            // carries the draft base data, the apply currency and the mapped transaction amount.
            if (EmptyUtil.isNoEmpty(draftInfoMap)){
                for (Map.Entry<Long, BigDecimal> draftInfoEntry : draftInfoMap.entrySet()){
                    DynamicObject draftInfoDO = draftBillInfoDOC.addNew();
                    draftInfoDO.set("draftbillinfo", this.drafttableMap.get(draftInfoEntry.getKey()));
                    draftInfoDO.set("paybillcurrency", this.applyCurrencyMap.get(payInfo.getApplyCurrencyId()));
                    draftInfoDO.set("transamount", draftInfoEntry.getValue());
                    Long logId = draftIdLogIdMap.get(draftInfoEntry.getKey());
                    // The log id is recorded only when present and above zero. draftIdLogIdMap
                    // must be non-null whenever draftInfoMap has entries.
                    if (EmptyUtil.isNoEmpty(logId) && logId > 0){
                        draftInfoDO.set("draftbilllogid", logId);
                    }
                }
            }
        }

        //设置票据信息
        if(!draftBillIds.isEmpty()){
            // Draft bills are loaded as cdm_draftbillf7 objects and turned into the multi-valued
            // draftbill property of this bill.
            DynamicObject[] draftBills = BusinessDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            payBill.set("draftbill",MultiBaseDataHelper.generateMultiPropValue(payBill, "draftbill", draftBills));

            // Joins draftbillno values with semicolons: drafts D1 and D2 give "D1;D2", and an
            // empty load gives an empty string.
            String settlenumberStr = EmptyUtil.isEmpty(draftBills) ? "" :
                    Arrays.stream(draftBills).map(d -> d.getString("draftbillno")).collect(Collectors.joining(";"));
            //票据号码
            payBill.set("settletnumber", settlenumberStr);

            // Uses the first entry's draft pay account. The bank is set only if that account is
            // found in acctBankMap.
            if(draftBankId != null){
                DynamicObject bank = acctBankMap.get(draftBankId);
                if (EmptyUtil.isNoEmpty(bank)) {
                    payBill.set("payerbank", bank.getDynamicObject("bank"));
                }
            }

        }
    }

    /**
     * 获取我方外币币码的我方汇率（当前单据币码/本位币）
     * @param targetBill
     * @param dpCurrency 当前币码   */
    private BigDecimal getDpExchangeRate(DynamicObject targetBill, DynamicObject dpCurrency) {
        // Starts at 1 and returns it unchanged when the bill has no base currency or no exchange
        // rate table.
        BigDecimal dpExchangeRate = BigDecimal.valueOf(1);
        DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
        if (CasHelper.isEmpty(baseCurrency)){
            return dpExchangeRate;
        }

        // dpCurrency must be non-null; callers pass the currencyMap value for the schedule's
        // currency id. The rate converts from it to the base currency.
        long srcCurrencyId = dpCurrency.getLong("id");
        long destCurrencyId = baseCurrency.getLong("id");
        Date exrateDate = targetBill.getDate("exratedate");
        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
        if (CasHelper.isEmpty(exrateTable)){
            return dpExchangeRate;
        }
        String dpQuotation = targetBill.getString("dppayquotation");
        // dppayquotation "1" selects convert mode "2"; any other value, null included, selects
        // "1".
        String convertMode = "1".equals(dpQuotation) ? "2" : "1";
        // The rate is looked up in the bill's exchange rate table on the bill's exratedate.
        dpExchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTable.getLong("id"), srcCurrencyId,
                destCurrencyId, convertMode, exrateDate);

        return dpExchangeRate;
    }

    /**
     * Must be called before doExecute. Both doExecute and setRecInfo read their lookup maps from
     * this resource.
     */
    public void setCommonResource(ExecutorCommonResource executorCommonResource) {
        this.executorCommonResource = executorCommonResource;
    }

    /**
     * Collects distinct org ids from all generated bills, in the batch maps and the plain lists
     * alike. Null containers count as empty, and bills without an org are skipped. It then reads
     * the psd app's bookdateaspay parameter for those orgs, which fillBookDate looks up by
     * String.valueOf(orgId).
     */
    private Map<String, Object> loadBookDateAsPayParam() {
        Set<Long> orgIds = Stream.of(
                Optional.ofNullable(this.context.getFundPayBills()).map(Map::values).map(Collection::stream).orElseGet(Stream::empty),
                Optional.ofNullable(this.context.getBillPayBills()).map(Map::values).map(Collection::stream).orElseGet(Stream::empty),
                Optional.ofNullable(this.context.getFundPayBillList()).map(Collection::stream).orElseGet(Stream::empty),
                Optional.ofNullable(this.context.getBillPayBillList()).map(Collection::stream).orElseGet(Stream::empty))
                .flatMap(s -> s)
                .map(payBill -> payBill.getDynamicObject("org"))
                .filter(Objects::nonNull)
                .map(org -> org.getLong("id"))
                .collect(Collectors.toSet());
        // With no orgs there is nothing to query, so an empty map is returned.
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
        return SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, new ArrayList<>(orgIds), "bookdateaspay");
    }

    /**
     * Uses the same org collection as loadBookDateAsPayParam and returns cash initialisation data
     * keyed by Long org id.
     */
    private Map<Long, DynamicObject> loadCashInitMap() {
        Set<Long> orgIds = Stream.of(
                        Optional.ofNullable(this.context.getFundPayBills()).map(Map::values).map(Collection::stream).orElseGet(Stream::empty),
                        Optional.ofNullable(this.context.getBillPayBills()).map(Map::values).map(Collection::stream).orElseGet(Stream::empty),
                        Optional.ofNullable(this.context.getFundPayBillList()).map(Collection::stream).orElseGet(Stream::empty),
                        Optional.ofNullable(this.context.getBillPayBillList()).map(Collection::stream).orElseGet(Stream::empty))
                .flatMap(s -> s)
                .map(payBill -> payBill.getDynamicObject("org"))
                .filter(Objects::nonNull)
                .map(org -> org.getLong("id"))
                .collect(Collectors.toSet());
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return InitCashHelper.getCashInitByOrgs(orgIds);
    }

    /**
     * Sets bookdate from the schedule's expected date only when the bill org's bookdateaspay
     * parameter is true. A bill without an org is looked up under id 0.
     */
    private void fillBookDate(DynamicObject payBill, PaySchePayInfo payInfo) {
        long orgId = Optional.ofNullable(payBill.getDynamicObject("org")).map(org -> org.getLong("id")).orElse(0L);
        boolean bookDateAsPay = SystemParameterHelper.getBoolean(this.bookDateAsPayParamMap.get(String.valueOf(orgId)));
        if (bookDateAsPay && payInfo.getExpectDate() != null) {
            DynamicObject cashInit = this.cashInitMap.get(orgId);
            // Passes the org's cash initialisation entry, which is null when the org has none in
            // cashInitMap.
            payBill.set("bookdate", BookDateHelper.getBookDate(cashInit, payInfo.getExpectDate()));
        }
    }

    /**
     * 设置收款方信息、收款方银行、收款方银行账户、收款方账户：收款方类型、收款方、收款方户名
     * <p>
     *     若为合并付款，则以主付款计划信息为准
     * </p>
     * @param newPayBill 付款单
     * @param payInfo 付款计划信息
     */
    private void setRecInfo(DynamicObject newPayBill, PaySchePayInfo payInfo) {
        // Starts from the given schedule. It switches to the batch's master schedule when the
        // schedule is merged, has a batch number and a master exists, so all payee fields of a
        // merged bill come from the master.
        PaySchePayInfo currentPayInfo = payInfo;
        if (payInfo.isMergeFlag() && EmptyUtil.isNoEmpty(payInfo.getBatchSeqNo())) {
            PaySchePayInfo masterPayInfo = this.masterPayScheInfoMap.get(payInfo.getBatchSeqNo());
            if (masterPayInfo != null) {
                currentPayInfo = masterPayInfo;
            }
        }

        newPayBill.set("payeetype", currentPayInfo.getPayeetype());
        newPayBill.set("itempayeetype", currentPayInfo.getItempayeetype());
        newPayBill.set("payee", currentPayInfo.getPayee());
        newPayBill.set("payeename", currentPayInfo.getPayeename());
        // Builds itempayee as a new object of the entity type named by itempayeetype, holding only
        // the id. It is skipped when the type is empty or "other".
        if (EmptyUtil.isNoEmpty(currentPayInfo.getItempayeetype()) && !"other".equals(currentPayInfo.getItempayeetype())) {
            DynamicObject payeeBaseData = new DynamicObject(EntityMetadataCache.getDataEntityType(currentPayInfo.getItempayeetype()));
            payeeBaseData.set("id", currentPayInfo.getItempayee());
            newPayBill.set("itempayee", payeeBaseData);
        }
        newPayBill.set("payeebanknum", currentPayInfo.getPayeebanknum());
        newPayBill.set("payeebankname", currentPayInfo.getPayeebankname());
        // A payee bank id missing from the map sets payeebank to null and skips the bank detail
        // fields below.
        DynamicObject payeeBank = this.executorCommonResource.getPayeeBankMap().get(currentPayInfo.getPayeebank());
        newPayBill.set("payeebank", payeeBank);
        if (EmptyUtil.isNoEmpty(currentPayInfo.getRecaccbankname())) {
            newPayBill.set("recaccbankname", currentPayInfo.getRecaccbankname());
        }
        if (payeeBank != null) {
            newPayBill.set("recbanknumber", payeeBank.getString("union_number"));
            newPayBill.set("recprovince", payeeBank.getString("provincetxt"));
            newPayBill.set("reccity", payeeBank.getString("citytxt"));
            newPayBill.set("branchcode", payeeBank.getString("branchcode"));
            newPayBill.set("reccountry", payeeBank.getDynamicObject("country"));
            newPayBill.set("recroutingnum", payeeBank.getString("routingnum"));
            newPayBill.set("recswiftcode", payeeBank.getString("swift_code"));
            newPayBill.set("recothercode", payeeBank.getString("other_code"));
            newPayBill.set("recbankaddress", payeeBank.getString("address"));
        }

        // For a bos_user payee, the account is the id of the user's payeer record, marked with
        // form id er_payeer. It is set only when the user map has an entry.
        if ("bos_user".equals(currentPayInfo.getPayeetype())) {
            DynamicObject payeer = this.executorCommonResource.getUserPayeerMap().get(currentPayInfo.getPayee());
            if (payeer != null) {
                newPayBill.set("payeeacctbank", payeer.getLong("id"));
                newPayBill.set("payeeaccformid", "er_payeer");
            }
        } else if ("bos_org".equals(currentPayInfo.getPayeetype())) {
            // Reads the settle type already written to the header, so setRecInfo must run after
            // settletype is set, as both fill methods do.
            DynamicObject settleType = newPayBill.getDynamicObject("settletype");
            String settlementtype = settleType != null ? settleType.getString("settlementtype") : "";
            if (SettleMentTypeEnum.MONEY.getValue().equals(settlementtype)) {
                // Cash accounts are keyed by payee and bank number joined by an underscore. For
                // example, payee 100 with number 6222 gives key "100_6222".
                DynamicObject payeecashAccount = this.executorCommonResource.getPayeeCashAccountMap()
                        .get(currentPayInfo.getPayee() + "_" + currentPayInfo.getPayeebanknum());
                if (payeecashAccount != null) {
                    newPayBill.set("payeeacctcash", payeecashAccount.getLong("id"));
                    newPayBill.set("payeeaccformid", "cas_accountcash");
                }
            }
        }
    }
}
