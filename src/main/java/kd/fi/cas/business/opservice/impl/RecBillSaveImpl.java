/*
 * Completes a receipt bill before it is saved by deriving amounts, statuses and reference fields
 * from what the bill already holds. prepare stores the operation's ParamMap, and process then runs
 * once per bill and reads that map. process works out each entry's open amounts, totals them into
 * the header and chooses the settlement status. For bills that carry a source bill type, it calls
 * setValueIfPushAndSave to fill in currency, exchange rate and amounts before it computes the
 * unsettled local amounts. For new bills from transaction-detail, intelligent-receipt or
 * claim-center sources, it applies the returned data passed in the params through
 * setRecValueByRule, which ends by copying configured extra fields in fillExtFieldValues.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.helper.StringHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.IntelRecPayHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>描述</p> 收款单保存操作
 */
@SdkDeprecated
public class RecBillSaveImpl extends AbstractOpService {

    private static final Log logger = LogFactory.getLog(RecBillSaveImpl.class);
    /**
     * Starts as an empty map and is replaced in prepare. process reads thisRecOptype,
     * returnDataByOpHand and returnDataByOpHandMerge from it, so prepare must run before process
     * for those branches to see the caller's values.
     */
    private ParamMap param = new ParamMap();

    @Override
    public List<String> getSelector() {
        // The property list comes from FilledRegisterHelper.recSavePropertys, so any field that
        // process reads must appear in that list.
        return FilledRegisterHelper.recSavePropertys();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        // Adds no checks of its own beyond the base validation.
        super.validate(info);
    }

    @Override
    public void prepare(DynamicObject[] dataEntities, ParamMap param) {
        super.prepare(dataEntities, param);
        // Every bill that this instance processes in the same run shares the stored map.
        this.param = param;
    }

    @Override
    public void process(DynamicObject recBill) throws KDException {
        String sourceBillType = recBill.getString("sourcebilltype");
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
        // When the bill has no base currency, the organization's base currency is looked up and
        // written back, so later steps can read it from the bill.
        if (basecurrency == null) {
            Long orgId = DynamicObjectHelper.getPk(recBill, "org");
            basecurrency = OrgHelper.getBaseCurrency(orgId);
            recBill.set("basecurrency", basecurrency);
        }
        // The rounding precision defaults to 10 decimal places and takes the base currency's
        // amtprecision only when a base currency was found.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        // 收款单分录
        DynamicObjectCollection entryColl = recBill.getDynamicObjectCollection("entry");

        logger.info("参数中是否没有thisRecOptype：{}", !"thisRecOptype".equals(param.get("thisRecOptype")));
        // Open amounts are derived unless the caller marks the operation with thisRecOptype.
        // setValueIfAbsent keeps any value already present. For example, receivable 1000, lock 200
        // and settled 300 give an unlockable amount of 800 and an unsettled amount of 700.
        if (!"thisRecOptype".equals(param.get("thisRecOptype"))) {
            for (DynamicObject entry : entryColl) {
                //收款金额(本单)e_receivableamt
                BigDecimal e_receivableamt = entry.getBigDecimal("e_receivableamt");
                //锁定金额e_lockamt
                BigDecimal e_lockamt = entry.getBigDecimal("e_lockamt");
                //已结算/认领金额e_settledamt
                BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
                //可锁定金额 e_unlockAmt
                DynamicObjectHelper.setValueIfAbsent(entry, "e_unlockAmt", e_receivableamt.subtract(e_lockamt));
                //可认领/结算金额 e_unsettledamt
                DynamicObjectHelper.setValueIfAbsent(entry, "e_unsettledamt", e_receivableamt.subtract(e_settledamt));
            }
        }
        // 收款单分录已结算金额汇总，用于收款单金额的赋值
        BigDecimal settledamt = BigDecimal.ZERO;
        BigDecimal settledlocalamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;
        // 遍历分录对已结算金额等字段进行处理
        DynamicObjectCollection entryRecColl = recBill.getDynamicObjectCollection("entry");
        // The header settled, settled-local and unsettled totals are the plain sums of the entry
        // values that exist after the step above.
        for (DynamicObject entryRec : entryRecColl) {
            settledamt = settledamt.add(entryRec.getBigDecimal("e_settledamt"));
            settledlocalamt = settledlocalamt.add(entryRec.getBigDecimal("e_settledlocalamt"));
            unsettledamt = unsettledamt.add(entryRec.getBigDecimal("e_unsettledamt"));
        }
        recBill.set("settleamount", settledamt);
        recBill.set("settleamountbase", settledlocalamt);
        recBill.set("unsettleamount", unsettledamt);

        // Settled above 0 with nothing unsettled gives "settled"; both above 0 gives "partsettle";
        // settled 0 with a nonzero unsettled amount gives "unsettle". Other combinations, such as
        // both totals at 0 or a negative settled total, leave the existing status unchanged. For
        // example, settled 300 and unsettled 700 gives partsettle.
        if (settledamt.compareTo(BigDecimal.ZERO) > 0
                && unsettledamt.compareTo(BigDecimal.ZERO) == 0)
            recBill.set("settlestatus", "settled");
        if (settledamt.compareTo(BigDecimal.ZERO) > 0
                && unsettledamt.compareTo(BigDecimal.ZERO) > 0)
            recBill.set("settlestatus", "partsettle");
        if (settledamt.compareTo(BigDecimal.ZERO) == 0
                && unsettledamt.compareTo(BigDecimal.ZERO) != 0)
            recBill.set("settlestatus", "unsettle");
        String sourcebillnumber = recBill.getString("sourcebillnumber");
        // The result is capped at 255 characters: the first 252 characters followed by "..." make
        // exactly 255.
        if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
            recBill.set("sourcebillnumber", sourcebillnumber);
        }
        //核销单号设置,长度控制
        String settleNumber = recBill.getString("settletnumber");
        // StringHelper.subString caps the settlement number at 2000.
        recBill.set("settletnumber", StringHelper.subString(settleNumber, 2000));
        // 下推生成的（存在源单类型）时，赋值汇率币别相关字段及收款单金额相关字段
        if (!CasHelper.isEmpty(sourceBillType)) {
            // Any bill with a source type is treated as pushed. This call can throw a
            // KDBizException when the organization has no base currency.
            setValueIfPushAndSave(recBill);
        }

        // 更新未结算本位币金额
        DynamicObjectCollection recEntrys = recBill.getDynamicObjectCollection("entry");
        BigDecimal sumUnSettledLocAmt = BigDecimal.ZERO;
        // 更新本位币数据
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        String quotation = recBill.getString("quotation");
        // Entries with a null unsettled amount are skipped, so their local value stays as it was
        // and adds nothing to the header total. Each entry's local value and the header sum use
        // the same call with the same arguments, so they agree.
        for (DynamicObject entry : recEntrys) {
            BigDecimal unSettledAmt = entry.getBigDecimal("e_unsettledamt");
            if (null != unSettledAmt) {
                entry.set("e_unsettledlocalamt", QuotationHelper.callToCurrency(unSettledAmt, exchangeRate, quotation, round));
                sumUnSettledLocAmt = sumUnSettledLocAmt
                        .add(QuotationHelper.callToCurrency(unSettledAmt, exchangeRate, quotation, round));
            }
        }
        recBill.set("unsettleamountbase", sumUnSettledLocAmt);
        // 如果结算方式是现金，则把银行账户值清空
        DynamicObject settleType = recBill.getDynamicObject("settletype");
        // A cash settlement type clears the bank account, so the step below then takes openorg
        // from the cash account.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            recBill.set("accountbank", null);
        }
        //  设置单据头开户组织
        DynamicObject accountBank = recBill.getDynamicObject("accountbank");
        DynamicObject accountCash = recBill.getDynamicObject("accountcash");
        // The bank account is preferred over the cash account, and openorg is only filled when it
        // is absent.
        if (accountBank != null) {
            DynamicObjectHelper.setValueIfAbsent(recBill, "openorg", accountBank.get("openorg"));
        } else if (accountCash != null) {
            DynamicObjectHelper.setValueIfAbsent(recBill, "openorg", accountCash.get("openorg"));
        }

        //结算组织没有值时默认开户组织
        for(DynamicObject entry : entryColl){
            if (CasHelper.isEmpty(entry.get("e_settleorg"))) {
                entry.set("e_settleorg",recBill.get("openorg"));
            }
        }

        // 来源于交易明细、智能收款或认领中心手工入账时，按返回信息赋值
        if (("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType)
                || "bei_intelrec".equals(sourceBillType)
                || ("cas_claimcenterbill".equals(sourceBillType)
                && param.getParams().get("returnDataByOpHand") != null))
                && !recBill.getDataEntityState().getFromDatabase()) {
            // 新增收款单时才需要进行智能匹配，更新只会是手工编辑保存，不需要重新匹配
            DynamicObject entry = recBill.getDynamicObjectCollection("entry").get(0);
            Map<String, Object> handReturnData = null;
            Map<String, Object> handMergeReturnData = null;
            // Both parameters arrive as JSON text and are parsed into maps. The single-bill data
            // takes priority and the merged data is used only when the single-bill data is absent
            // or empty.
            if (!CasHelper.isEmpty(param) && param.getParams().size() > 0) {
                Map<String, Object> params = param.getParams();
                Object returnDataByOpHand = params.get("returnDataByOpHand");
                Object returnDataByOpHandMerge = params.get("returnDataByOpHandMerge");
                if (returnDataByOpHand != null) {
                    String returnDataStr = String.valueOf(returnDataByOpHand);
                    handReturnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
                }
                if (returnDataByOpHandMerge != null) {
                    String returnDataStr = String.valueOf(returnDataByOpHandMerge);
                    handMergeReturnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
                }
            }
            if (handReturnData != null && !handReturnData.isEmpty()) {
                // The casts to DynamicObject further down, for e_receivingtype and e_fundflowitem,
                // depend on these calls leaving such objects under those keys.
                IntelRecPayHelper.resetObjToReturnData(handReturnData, "org", "bos_org");
                IntelRecPayHelper.resetObjToReturnData(handReturnData, "e_receivingtype", "cas_receivingbilltype");
                IntelRecPayHelper.resetObjToReturnData(handReturnData, "e_fundflowitem", "cas_fundflowitem");
                logger.info("交易明细下推并保存收款单,手工入账,不走规则,返回信息" + handReturnData);
                setRecValueByRule(handReturnData, recBill, entry, sourceBillType);
                if ("cas_claimcenterbill".equals(sourceBillType)) {//认领中心保存
                    // After the values are applied, a claim-center bill passes its sourcebillid to
                    // RecClaimBillHelper.unClaimAccount.
                    RecClaimBillHelper.unClaimAccount(new Object[]{recBill.get("sourcebillid")});//更新认领中心信息
                }
            } else if (handMergeReturnData != null && !handMergeReturnData.isEmpty()) {
                IntelRecPayHelper.resetObjToReturnData(handMergeReturnData, "org", "bos_org");
                IntelRecPayHelper.resetObjToReturnData(handMergeReturnData, "e_receivingtype", "cas_receivingbilltype");
                IntelRecPayHelper.resetObjToReturnData(handMergeReturnData, "e_fundflowitem", "cas_fundflowitem");
                logger.info("交易明细下推并保存收款单,手工入账,不走规则,返回信息" + handMergeReturnData);
                //设置可认领/结算金额
                DynamicObject receivingtype = (DynamicObject) handMergeReturnData.get("e_receivingtype");
                DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                if (!CasHelper.isEmpty(receivingtype)) {
                    recBill.set("receivingtype", receivingtype);
                    QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
                    DynamicObject recType = BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", "id,ispartreceivable,number", new QFilter[]{qf});
                    logger.info("recType是否有ispartreceivable：{}", (recType != null && recType.getBoolean("ispartreceivable")));
                    if (recType != null && recType.getBoolean("ispartreceivable")) {
                        for (int i = 0; i < entrys.size(); i++) {
                            entrys.get(i).set("e_unsettledamt", ((BigDecimal) entrys.get(i).get("e_actamt")).subtract((BigDecimal) (entrys.get(i).get("e_settledamt"))));
                            entrys.get(i).set("e_unlockamt", ((BigDecimal) entrys.get(i).get("e_actamt")).subtract((BigDecimal) (entrys.get(i).get("e_lockamt"))));
                        }
                    }
                }
                //设置资金流项
                DynamicObject ee_fundflowitem = null;
                Object o_fundflowitem = handMergeReturnData.get("e_fundflowitem");
                if (o_fundflowitem != null) {
                    ee_fundflowitem = (DynamicObject) o_fundflowitem;
                }
                // The merged path sets the fund-flow item on every entry, whereas
                // setRecValueByRule sets it only on the first entry.
                if (!CasHelper.isEmpty(ee_fundflowitem)) {
                    for (int i = 0; i < entrys.size(); i++) {
                        entrys.get(i).set("e_fundflowitem", ee_fundflowitem);
                    }
                }
                // This runs after the loop above. Its receiving-type step resets the first entry's
                // unsettled and unlock amounts to e_receivableamt, so the first entry ends up with
                // receivable-based values when the type is part-receivable.
                setRecValueByRule(handMergeReturnData, recBill, entry, sourceBillType);
            }
        }
        // The payer bank number is passed through CheckUtils.bankNumberCheck and the result is
        // written back.
        DynamicObjectHelper.setValue(recBill, "payeracctbanknum", CheckUtils.bankNumberCheck(recBill.getString("payeracctbanknum")));
        // 添加属性赋值处理
        new BillPropertyValueHandle(recBill);
        //数据匹配信息赋值
        RecBillHepler.dealMatchInfo(recBill);

        // 备注超长问题
        DynamicObjectHelper.subStringPropMaxLenth(recBill, "txt_description");
    }

    /**
     * 根据规则匹配返回信息设置值
     *
     * @param returnRec
     * @param recBill
     * @param entry
     * @param sourceBillType
     */
    private void setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry, String sourceBillType) {
        // Sets the bill organization from the returned data and reads the returned organization
        // id, which the payer matching below uses.
        IntelRecPayHelper.setBizBillOrg(returnRec, recBill, "org");
        Long returnOrgId = IntelRecPayHelper.getReturnOrgId(returnRec, "org");
        DynamicObject receivingtype = (DynamicObject) returnRec.get("e_receivingtype");
        // A missing payer type stays a null reference rather than the text "null".
        String payertype = returnRec.get("e_payertype") == null ? null : String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");
        //如果返回信息没有付款方则按智能规则补充
        if (("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType)
                || "bei_intelrec".equals(sourceBillType)) && EmptyUtil.isEmpty(e_payer)) {
            logger.info("RecBillSaveImpl.setRecValueByRule");
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec", false, returnOrgId);
        }

        //设置资金流项
        DynamicObject e_fundflowitem = null;
        Object o_fundflowitem = returnRec.get("e_fundflowitem");
        if (o_fundflowitem != null) {
            e_fundflowitem = (DynamicObject) o_fundflowitem;
        }
        //设置备注
        String e_remark = "";
        Object o_remark = returnRec.get("e_remark");
        if (o_remark != null) {
            e_remark = String.valueOf(o_remark);
        }

        // For a part-receivable type, the first entry's unsettled and unlock amounts are both set
        // to the full receivable amount.
        if (!CasHelper.isEmpty(receivingtype)) {
            recBill.set("receivingtype", receivingtype);
            QFilter qf = new QFilter("number", "=", receivingtype.get("number"));
            DynamicObject recType = BusinessDataServiceHelper.loadSingleFromCache("cas_receivingbilltype", "id,ispartreceivable,number", new QFilter[]{qf});
            if (recType != null && recType.getBoolean("ispartreceivable")) {
                entry.set("e_unsettledamt", entry.get("e_receivableamt"));
                entry.set("e_unlockamt", entry.get("e_receivableamt"));
            }
        }
        if (!CasHelper.isEmpty(payertype)) {
            recBill.set("payertype", payertype);
            recBill.set("payerformid", payertype);
            if (!CasHelper.isEmpty(e_payer)) {
                //如果付款方类型是 其他，不需要去加载单据了
                if (!AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingleFromCache(e_payer, payertype, "id,number,name");
                    if (e_payerObj != null) {
                        recBill.set("itempayer", e_payerObj.getPkValue());
                        recBill.set("payer", e_payerObj.getPkValue());
                        recBill.set("payername", e_payerObj.getString("name"));
                        recBill.set("payernumber", e_payerObj.getString("number"));
                    }
                } else {
                    //如果付款方类型是 其他，将付款方名称直接赋值
                    recBill.set("itempayer",null);
                    recBill.set("payer",null);
                    recBill.set("payername",e_payer);
                    recBill.set("payernumber","");
                }
            }
        }

        if (!CasHelper.isEmpty(e_fundflowitem)) {
            entry.set("e_fundflowitem", e_fundflowitem);
        }
        // The returned remark replaces the description only when it is non-empty.
        if (!CasHelper.isEmpty(e_remark)) {
            recBill.set("txt_description", e_remark);
        }

        // The internal account id is mapped to a bank account: the ifm_inneracct record is loaded,
        // and then the am_accountbank whose bankaccountnumber equals that record's number is
        // looked up. The first match is set as inneraccount.
        Long innerAcct = (Long) returnRec.get("inneracct");
        if (!CasHelper.isEmpty(innerAcct)) {
            Map<Object, DynamicObject> iaccount = BusinessDataServiceHelper.loadFromCache("ifm_inneracct", "id,number", new QFilter[]{new QFilter("id", "=", innerAcct)});
            if (iaccount != null && !iaccount.isEmpty()) {
                Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache("am_accountbank", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", (iaccount.values().iterator().next()).getString("number"))});
                if (account != null && !account.isEmpty()) {
                    recBill.set("inneraccount", account.values().iterator().next());
                }
            }
        }

        //携带其他单据类型额外字段，并赋值
        fillExtFieldValues(returnRec, recBill);
    }

    /**
     * 推式生成单据、 或从生成收款单引入 是保存之前对各种属性的赋值和校验
     */
    private void setValueIfPushAndSave(DynamicObject recBill) {
        // Each value is filled only where the bill lacks it, and the order matters: base currency,
        // then rate date, then rate table, then rate and quotation, then entry amounts, then
        // header totals.
        Long orgId = DynamicObjectHelper.getPk(recBill, "org");
        // 基础货币
        Long baseCurrencyId = DynamicObjectHelper.getPk(recBill, "basecurrency");
        if (CasHelper.isEmpty(baseCurrencyId)) {
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if (baseCurrency == null) {
                // Without a base currency no rate can be derived, so the save stops here.
                throw new KDBizException(
                        ResManager.loadKDString("组织未进行初始设置，不能保存单据。", "RecBillSaveImpl_1",
                                "fi-cas-business", new Object[0]));
            }
            recBill.set("basecurrency", baseCurrency);
            baseCurrencyId = baseCurrency.getLong("id");
        }
        Long currencyId = DynamicObjectHelper.getPk(recBill, "currency");
        // The rate date defaults to the current time when the bill has none.
        Date exrateDate = recBill.getDate("exratedate") == null ? Calendar.getInstance()
                .getTime() : recBill.getDate("exratedate");
        String srcBillType = recBill.getString("sourcebilltype");
        Date bizDate = recBill.getDate("bizdate");
        // For claim-center bills in a foreign currency with a business date, the business date
        // becomes the rate date and is also written back to the bill.
        boolean isFromClaim = "cas_claimcenterbill".equals(srcBillType) && !baseCurrencyId.equals(currencyId) && bizDate != null;
        if (isFromClaim) {  //来源于认领中心且币别不为本位币时，汇率日期取业务日期
            exrateDate = bizDate;
            recBill.set("exratedate", bizDate);
        }
        DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
        if (exrateTable == null) {
            exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
            recBill.set("exratetable", exrateTable);
        }

        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        String quotation = recBill.getString("quotation");
        // The rate is recomputed when it is empty, or when it is exactly 1 while the currencies
        // differ, because a rate of 1 is then taken as unset. Same-currency bills end with rate 1
        // and quotation "0".
        if (CasHelper.isEmpty(exchangeRate)
                || (BigDecimal.ONE.compareTo(exchangeRate) == 0 && !baseCurrencyId
                .equals(currencyId))) {
            exchangeRate = BigDecimal.ONE.setScale(10);
            quotation = "0";
            if (!baseCurrencyId.equals(currencyId)) {
                // A missing rate table is passed to the lookup as id 0.
                long exrateTableId = (exrateTable == null ? 0 : exrateTable.getLong("id"));
                Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(
                        currencyId, baseCurrencyId, exrateTableId, exrateDate);
                if (exchangeRateByRules.get("exchangeRate") != null) {
                    exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
                }
                // A true quoteType switches the quotation to "1"; otherwise it stays "0".
                if (exchangeRateByRules.get("quoteType") != null
                        && (boolean) exchangeRateByRules.get("quoteType")) {
                    quotation = "1";
                }
            }
            DynamicObjectHelper.setValue(recBill, "exchangerate", exchangeRate);
            DynamicObjectHelper.setValue(recBill, "quotation", quotation);
        } else if (CasHelper.isEmpty(quotation)) {
            // 已有汇率但未设置换算方式时，默认直接汇率
            quotation = "0";
            recBill.set("quotation", quotation);
        }
        // 單據分錄行属性的赋值和校验
        DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
        DynamicObject currency = recBill.getDynamicObject("currency");
        //本位币精度，默认为10
        int round = 10;
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency");
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        //汇总行【本币金额】所在的行index，默认为-1，表示未找到
        int lastRowForReCalculateIndex = -1;
        int count = entrys.size();
        for (int i = 0; i < count; i++) {
            DynamicObject entry = entrys.get(i);
            // 收款金额
            BigDecimal receivableAmt = entry.getBigDecimal("e_receivableamt");
            BigDecimal receivableLocAmt = entry.getBigDecimal("e_receivablelocamt");
            if (receivableAmt != null && CasHelper.isEmpty(receivableLocAmt)) {
                BigDecimal recLocAmt = QuotationHelper.callToCurrency(receivableAmt, exchangeRate,
                        quotation, round);
                entry.set("e_receivablelocamt", recLocAmt);
            }
            // 折扣金额（原币）
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");
            // 折扣金额（本币）
            BigDecimal discountLocAmt = entry.getBigDecimal("e_discountlocamt");
            if (discountAmt != null && CasHelper.isEmpty(discountLocAmt)) {
                BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate,
                        quotation, round);
                entry.set("e_discountlocamt", disLocAmt);
            }
            // 实收金额(原币)
            BigDecimal actAmt = entry.getBigDecimal("e_actamt");
            // The actual amount is receivable minus discount minus fee, rounded HALF_UP to the
            // currency's precision. For example, 1000 - 20 - 5.005 at precision 2 gives 975.00.
            if (receivableAmt != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
                //使用币别的金额精度
                if (currency != null) {
                    actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee")).setScale(
                            currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                } else {
                    actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"));
                }
                entry.set("e_actamt", actAmt);
            }

            // The value is re-read so that actual amounts the bill already had are included in the
            // total.
            actAmt = entry.getBigDecimal("e_actamt");
            // 累计收款金额（原币，更新后的实收金额）
            sumAmt = sumAmt.add(actAmt);

            // 实收金额(本位币)
            BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");
            // lastRowForReCalculateIndex ends up at the last row whose local amount was computed
            // here rather than supplied.
            if (CasHelper.isNotEmpty(actAmt) && CasHelper.isEmpty(actLocalAmt)) {
                BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate,
                        quotation, round);
                entry.set("e_localamt", actLocAmt);
                //重置本币金额汇总行行号，将本币汇总金额以本行金额为基准，冲减前面行的汇总金额
                lastRowForReCalculateIndex = i;
            }
            actLocalAmt = entry.getBigDecimal("e_localamt");
            //实收本位币为空时按零累计
            actLocalAmt = CasHelper.isEmpty(actLocalAmt) ? BigDecimal.ZERO : actLocalAmt;
            // 累计本位币金额
            sumLocalAmt = sumLocalAmt.add(actLocalAmt);
        }
        // 实收金额(原币)
        BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
        // Header totals are filled only when empty.
        if (CasHelper.isEmpty(actrecamt)) {
            recBill.set("actrecamt", sumAmt);
        }
        // 实收金额(本位币)
        BigDecimal localamt = recBill.getBigDecimal("localamt");
        if (CasHelper.isEmpty(localamt)) {
            // When no row's local amount was computed here, the header is the sum of the row
            // values. Otherwise the whole original total is converted once, so the header is not
            // built up from separately rounded row amounts.
            if (lastRowForReCalculateIndex == -1) {
                recBill.set("localamt", sumLocalAmt);
            } else {
                recBill.set("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
            }
        }
        //调整汇总行和其余金额
        RecFillPropHelper.calcLastRowELocalAmt(recBill.getBigDecimal("localamt"),entrys,lastRowForReCalculateIndex);
    }

    /**
     * 处理携带其他单据的额外字段，并赋值
     *
     * @param returnRec 返回给哪个单据的数据 map
     * @param tarBill   接收单据 map数据的 目标单据
     */
    private void fillExtFieldValues(Map<String, Object> returnRec, DynamicObject tarBill) {
        // When handleBill is absent, no configuration matches and nothing is copied.
        String handleBillType = (String) returnRec.get("handleBill");
        // 一次性查出来
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg",
                "billtype, datatype, extendname, tarfieldname, entryname", new QFilter("enable", "=", "1").toArray());
        billConFieldConfigs.stream().filter(billConFieldConfig -> {//单据主表额外字段
            String billtype = billConFieldConfig.getString("billtype");
            // "recvbill" becomes "recbill". A configuration matches when its bill type appears
            // anywhere within handleBill.
            if ("recvbill".equals(billtype)) {
                billtype = billtype.replace("v", "");
            }
            return EmptyUtil.isNoEmpty(handleBillType)
                    && handleBillType.contains(billtype)
                    && EmptyUtil.isEmpty(billConFieldConfig.getString("entryname"));
        }).forEach(billConFieldConfig -> {
            String extendName = billConFieldConfig.getString("extendname");
            String tarfieldname = billConFieldConfig.getString("tarfieldname");
            int dataType = billConFieldConfig.getInt("datatype");
            // A header field is set only when the bill has the property, the returned value is
            // non-empty and the data type ordinal is known to DataTypeEnum.
            if (tarBill.containsProperty(tarfieldname)
                    && EmptyUtil.isNoEmpty(returnRec.get(extendName))
                    && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                Object value = returnRec.get(extendName);
                tarBill.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
            }
        });

        // Entry mappings are grouped by entry collection name, so each collection is fetched once.
        Map<String, List<DynamicObject>> billExtFldMap = billConFieldConfigs.stream().filter(billConFieldConfig -> {//单据分录额外字段
            String billtype = billConFieldConfig.getString("billtype");
            if ("recvbill".equals(billtype)) {
                billtype = billtype.replace("v", "");
            }
            return EmptyUtil.isNoEmpty(handleBillType)
                    && handleBillType.contains(billtype)
                    && EmptyUtil.isNoEmpty(billConFieldConfig.getString("entryname"));
        }).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("entryname")));
        billExtFldMap.forEach((String entryName, List<DynamicObject> configs) -> {
            DynamicObjectCollection entryEntity = tarBill.getDynamicObjectCollection(entryName);
            entryEntity.stream().forEach(entryRow -> {
                configs.stream().forEach(config -> {
                    String tarfieldname = config.getString("tarfieldname");
                    String extendName = config.getString("extendname");
                    int dataType = config.getInt("datatype");
                    // Unlike the header mappings, every row of the named collection gets the value
                    // even when it is empty, and the data type is not checked before conversion.
                    if (entryRow.containsProperty(tarfieldname)) {
                        Object value = returnRec.get(extendName);
                        entryRow.set(tarfieldname, DataTypeEnum.convertValue(tarfieldname, dataType, value));
                    }
                });
            });
        });
    }

}
