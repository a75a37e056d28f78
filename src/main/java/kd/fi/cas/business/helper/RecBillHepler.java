/*
 * Produces red (reversing) receipt bills from blue receipt bills, plus a set of static
 * receipt-bill helpers. A dealReverse entry point marks and saves the blue bill, then clones it.
 * The core dealReverse flips the clone's amounts, numbers and saves it, and optionally creates
 * reversed trading-tax records. It then runs the receivingrec operation and throws KDBizException
 * on any failure. checkJournal undoes part of that work, dealMatchInfo fills in the matching
 * amounts and flags before saving, and the remaining methods decode operation errors and queue or
 * filter write-backs to expense bills.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.writeback.RecWriteBackErConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.recbill.IHotRecField;

public class RecBillHepler {
    private static JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    private static Log logger = LogFactory.getLog(RecBillHepler.class);


    /**
     * Returns false when DraftHelper treats the settlement type as a promise, or when the
     * receiving type's biztype is "107"; a null receiving type still gives true.
     */
    @SdkDeprecated
    public static boolean isNeedBook(DynamicObject info) {
        //结算类型是承兑或者保理
        boolean settlePromise =  DraftHelper.isSettlePromise(info.get("settletype"));
        if(settlePromise)
            return false;
        DynamicObject receivingType = info.getDynamicObject("receivingtype");
        boolean isVirtualRec = receivingType != null && "107".equals(receivingType.getString("biztype"));
        if(isVirtualRec)
            return false;
        return true;
    }





    /**
     * Mutates newRecBill in place and leaves recBill alone, reading only its billno, id, primary
     * key and source type. The public overloads pass a clone as newRecBill. Steps run in a fixed
     * order: sign flips, save, tax save, then receivingrec, because the two operations are called
     * by primary key and need the saved row.
     */
    public static DynamicObject dealReverse(DynamicObject newRecBill, DynamicObject recBill) {
        // A blue bill that came from the claim center keeps its source fields, so the red bill
        // still points at the claim center bill; otherwise the source is relinked to the blue bill
        // further down.
        boolean isNotice = "cas_claimcenterbill".equals(recBill.getString("sourcebilltype"));
        int amountCalModel = SystemParameterHelper.getParameterInteger(newRecBill.getDynamicObject("org").getLong("id"),"cs117");
        // Tax handling needs both conditions: the org's cs117 parameter must equal the
        // RECEIVABLEAMT value, and TradingTaxHelper's switch must be on for this bill.
        boolean enableTradingTax = RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(amountCalModel)) && TradingTaxHelper.tradingTaxSwitch(newRecBill);
        newRecBill.set("actrecamt",newRecBill.getBigDecimal("actrecamt").negate());
        newRecBill.set("fee", newRecBill.getBigDecimal("fee").negate());
        newRecBill.set("localamt",newRecBill.getBigDecimal("localamt").negate());
        newRecBill.set("billstatus","C");
        // The code rule number is used when it is non-empty. Otherwise the bill number falls back
        // to a 14-digit year-to-second timestamp of the current time.
        String generateNumber = CodeRuleHelper.generateNumber("cas_recbill", newRecBill, null,null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber =  new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newRecBill.set("billno",generateNumber);
        // The red bill gets "2" while the blue bill was given "1" by its caller, so the two sides
        // of a reversal can be told apart.
        newRecBill.set("hotaccount","2");
        newRecBill.set("hotedrecvnum", recBill.getString("billno"));
        newRecBill.set("hotedrecvid", recBill.getLong("id"));
        // The red copy has settled nothing yet, so its settled totals are zeroed and the voucher
        // flag is cleared instead of inherited.
        newRecBill.set("settleamount",BigDecimal.ZERO);
        newRecBill.set("settleamountbase",BigDecimal.ZERO);
        newRecBill.set("isvoucher",null);
        DynamicObjectCollection entrys = newRecBill.getDynamicObjectCollection("entry");
        // Single-element arrays let the forEach lambda accumulate totals, since a lambda can only
        // capture effectively final locals.
        BigDecimal[] unsettleamount = {BigDecimal.ZERO};
        BigDecimal[] unsettleamountbase = {BigDecimal.ZERO};
        entrys.forEach(entry -> {
            entry.set("e_receivableamt",entry.getBigDecimal("e_receivableamt").negate());
            entry.set("e_receivablelocamt",entry.getBigDecimal("e_receivablelocamt").negate());
            entry.set("e_discountamt",entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt",entry.getBigDecimal("e_discountlocamt").negate());
            entry.set("e_fee",entry.getBigDecimal("e_fee").negate());
            entry.set("e_actamt",entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt",entry.getBigDecimal("e_localamt").negate());
            entry.set("e_lockamt",entry.getBigDecimal("e_lockamt").negate());
            entry.set("e_unlockamt",entry.getBigDecimal("e_unlockamt").negate());
            // Settled amounts are reset, and unsettled is set from the receivable that was already
            // negated above. For example, entries with receivable 100 and 50 become -100 and -50
            // unsettled, and the header unsettleamount becomes -150.
            entry.set("e_settledamt",BigDecimal.ZERO);
            entry.set("e_settledlocalamt",BigDecimal.ZERO);
            entry.set("e_unsettledamt",entry.getBigDecimal("e_receivableamt"));
            unsettleamount[0] = unsettleamount[0].add(entry.getBigDecimal("e_receivableamt"));
            entry.set("e_unsettledlocalamt",entry.getBigDecimal("e_receivablelocamt"));
            unsettleamountbase[0] = unsettleamountbase[0].add(entry.getBigDecimal("e_receivablelocamt"));
            //红蓝冲销 交易印花税红字
            if (enableTradingTax) {
                // An empty tax value becomes zero instead of being negated, so every tax field on
                // the red entry ends up non-null.
                BigDecimal entryHoldPayTax = EmptyUtil.isNoEmpty(entry.getBigDecimal("e_holdpaytax")) ? entry.getBigDecimal("e_holdpaytax").negate() : BigDecimal.ZERO;
                entry.set("e_holdpaytax",entryHoldPayTax);
                BigDecimal entryLocalHoldPayTax = EmptyUtil.isNoEmpty(entry.getBigDecimal("e_localholdpaytax")) ? entry.getBigDecimal("e_localholdpaytax").negate() : BigDecimal.ZERO;
                entry.set("e_localholdpaytax",entryLocalHoldPayTax);
                BigDecimal entrySelfDeclaredTax = EmptyUtil.isNoEmpty(entry.getBigDecimal("e_selfdeclaredtax")) ? entry.getBigDecimal("e_selfdeclaredtax").negate() : BigDecimal.ZERO;
                entry.set("e_selfdeclaredtax",entrySelfDeclaredTax);
                BigDecimal entryLocalSelfDeclaredTax = EmptyUtil.isNoEmpty(entry.getBigDecimal("e_localselfdeclaredtax")) ? entry.getBigDecimal("e_localselfdeclaredtax").negate() : BigDecimal.ZERO;
                entry.set("e_localselfdeclaredtax",entryLocalSelfDeclaredTax);
            }
        });
        newRecBill.set("unsettleamount",unsettleamount[0]);
        newRecBill.set("unsettleamountbase",unsettleamountbase[0]);
        if (!isNotice) {
            newRecBill.set("sourcebilltype","cas_recbill");
            newRecBill.set("sourcebillid",String.valueOf(recBill.getPkValue()));
        }
        // Matched and unmatched amounts for both rec and pay are mirrored with the sign flip, so
        // the red bill offsets the blue bill's matching state.
        newRecBill.set("matchamountrec",newRecBill.getBigDecimal("matchamountrec").negate());
        newRecBill.set("unmatchamountrec",newRecBill.getBigDecimal("unmatchamountrec").negate());
        newRecBill.set("matchamountpay",newRecBill.getBigDecimal("matchamountpay").negate());
        newRecBill.set("unmatchamountpay",newRecBill.getBigDecimal("unmatchamountpay").negate());
        //红蓝冲销 交易印花税红字
        if (enableTradingTax) {
            BigDecimal holdPayTax = EmptyUtil.isNoEmpty(newRecBill.getBigDecimal("holdpaytax")) ? newRecBill.getBigDecimal("holdpaytax").negate() : BigDecimal.ZERO;
            newRecBill.set("holdpaytax",holdPayTax);
            BigDecimal localHoldPayTax = EmptyUtil.isNoEmpty(newRecBill.getBigDecimal("localholdpaytax")) ? newRecBill.getBigDecimal("localholdpaytax").negate() : BigDecimal.ZERO;
            newRecBill.set("localholdpaytax",localHoldPayTax);
            BigDecimal selfDeclaredTax = EmptyUtil.isNoEmpty(newRecBill.getBigDecimal("selfdeclaredtax")) ? newRecBill.getBigDecimal("selfdeclaredtax").negate() : BigDecimal.ZERO;
            newRecBill.set("selfdeclaredtax",selfDeclaredTax);
            BigDecimal localSelfDeclaredTax = EmptyUtil.isNoEmpty(newRecBill.getBigDecimal("localselfdeclaredtax")) ? newRecBill.getBigDecimal("localselfdeclaredtax").negate() : BigDecimal.ZERO;
            newRecBill.set("localselfdeclaredtax",localSelfDeclaredTax);
        }
        // The IHotRecField extension point may overwrite fields before the first save. Any
        // exception from it is only logged, so the reversal still goes ahead with the standard
        // values.
        try {
            PluginProxy<IHotRecField> pluginProxy = PluginProxy.create(IHotRecField.class, "kd.sdk.fi.cas.extpoint.recbill.IHotRecField");
            pluginProxy.callReplace(proxy -> {
                proxy.setAHotRecField(newRecBill);
                return null;
            });
        } catch (Exception e) {
            logger.error("kd.sdk.fi.cas.extpoint.recbill.IHotRecField Exception:", e);
        }
        // Saving here gives newRecBill the primary key that taxsave and receivingrec look it up
        // by.
        SaveServiceHelper.save(new DynamicObject[] {newRecBill});
        //红蓝冲销 交易印花税红字
        if (enableTradingTax) {
            // A null or empty tax result skips taxsave. A failed taxsave throws before
            // receivingrec runs, and the red bill is already saved at that point.
            Map<String,String> taxResultMap = TradingTaxHelper.dealHotRecBill(newRecBill,recBill);
            if(taxResultMap != null && taxResultMap.size() >0 ){
                OperateOption taxSaveOption = OperateOption.create();
                taxSaveOption.setVariableValue("page_tracingtax_info", SerializationUtils.toJsonString(taxResultMap));
                OperationResult result = OperateServiceHelper.execOperateWithoutThrow("taxsave", "cas_recbill", new Object[] { newRecBill.getPkValue() }, taxSaveOption);
                if (!result.isSuccess()) {
                    throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                }
            }
        }
        // The options tell receivingrec that this is a locked red-bill submission and pass the
        // blue bill's id as a string.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isLock", "true");
        option.setVariableValue("isHot", "true");
        option.setVariableValue("blueBillId", recBill.getLong("id")+"");

        OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("receivingrec", "cas_recbill",
                new Object[]{newRecBill.getPkValue()}, option);

        if (!operationResult.isSuccess()) {
            //提交失败时 需要 删除掉交易印花税记录
            if (enableTradingTax) {
                // The trading-tax records just created are removed on a separate thread that
                // carries the request context, so the exception below is not held up. Failures in
                // that cleanup are only logged.
                ThreadPools.executeOnceIncludeRequestContext("removeAllTaxRecords", () -> {
                    try {
                        TradingTaxServiceHelper.removeAllTaxRecords("msbd_tradingtaxrecord", new DynamicObject[] {newRecBill});
                    } catch (Exception e) {
                        logger.error("[TradingTaxServiceHelper]removeAllTaxRecords回滚交易税金记录失败!", e);
                    }
                });
            }
            // The caller always gets either the submitted red bill or this exception; a failed
            // receivingrec is never returned quietly.
            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(operationResult));
        }
        return newRecBill;
    }


    /**
     * 处理红字收款单
     */
    public static DynamicObject dealReverse(DynamicObject recBill,Date bizDate, DynamicObject defaultVirtualSetType){
       //蓝字收款单 标记已热单
        recBill.set("hotaccount","1");
        // The blue bill is saved with its mark before cloning, and the core dealReverse later
        // overwrites the mark on the clone with "2".
        SaveServiceHelper.save(new DynamicObject[] {recBill});
        DynamicObject newRecBill = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true, true);
        // Clearing the fingerprint keeps the red copy from carrying the blue bill's value. The
        // single-argument overload skips this step and also keeps the cloned bizdate.
        clearBizFingerPrint(newRecBill);
        newRecBill.set("bizdate",bizDate);
        // A null settletype keeps the cloned settlement type.
        if (defaultVirtualSetType != null) {
            newRecBill.set("settletype", defaultVirtualSetType);
        }
        return dealReverse(newRecBill,recBill);

    }

    /**
     * Same as the three-argument overload with no settlement type override.
     */
    public static DynamicObject dealReverse(DynamicObject recBill,Date bizDate){
       return dealReverse(recBill, bizDate, null);
    }

    //蓝字收款单标记已热单并保存，再生成红字收款单
    public static DynamicObject dealReverse(DynamicObject recBill){
        recBill.set("hotaccount","1");
        SaveServiceHelper.save(new DynamicObject[] {recBill});
        // Unlike the dated overloads, this one keeps the clone's bizdate and bizfingerprint.
        DynamicObject newRecBill = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true, true);
        return dealReverse(newRecBill,recBill);
    }

    /**
     * 删除关联的银行日记账，并清理原单中的热单标记
     * @param info
     */
    public static void checkJournal(DynamicObject info){
        // Journal deletion is skipped when the bill has no org, because the parameter cannot be
        // read.
        Boolean isBillBook = false;
        DynamicObject org = info.getDynamicObject("org");
        if(org != null){
            // 获取参数：单据是否记日记账
            isBillBook = SystemParameterHelper.isBillBookJournal(org.getLong("id"));
        }
        if(isBillBook){
            // Deletes every cas_bankjournal row whose source type is this bill's entity name and
            // whose source id is this bill's id.
            QFilter filter = new QFilter("sourcebilltype","=",info.getDynamicObjectType().getName());
            filter = filter.and("sourcebillid","=",info.getString("id"));
            DeleteServiceHelper.delete("cas_bankjournal",new QFilter[]{filter});
        }
        // 清理原单中的热单标记
        DynamicObject[] bills = BusinessDataServiceHelper.load(info.getDynamicObjectType().getName(), "id,hotaccount", new QFilter[]{new QFilter("id", "=", info.getLong("sourcebillid"))});
        if (CasHelper.isNotEmpty(bills) && bills.length > 0) {
            DynamicObject bill = bills[0];
            bill.set("hotaccount", null);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    @SdkDeprecated
    public static DynamicObject matchByName(Long orgId, String name){
        // Lookup order is customer or supplier base data visible to the org by exact name, then an
        // org with that name mapped through internal_company, then a user. The first hit wins, and
        // null is returned when nothing matches.
        String basedataSelector = "id,name,number";
        QFilter filter = new QFilter("name", "=", name);
        String[] oppType = {"bd_customer", "bd_supplier"};
        for (int i = 0; i < oppType.length; ++i) {
            DynamicObjectCollection customerOrSupplier = BaseDataServiceHelper.queryBaseData(oppType[i], orgId, filter, basedataSelector);
            if (customerOrSupplier != null && !customerOrSupplier.isEmpty()) {
                // When several records share the name, the first row returned is used.
                return customerOrSupplier.get(0);
            }
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", basedataSelector, new QFilter[] {new QFilter("name", "=", name)});
        if(org != null){
            for (int i = 0; i < oppType.length; ++i) {
                DynamicObject customerOrSupplier =  BusinessDataServiceHelper.loadSingleFromCache(oppType[i], basedataSelector, new QFilter[] { new QFilter("internal_company", "=", org.getLong("id")) });
                if (customerOrSupplier != null) {
                    return customerOrSupplier;
                }
            }
        }
        DynamicObject userobject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", basedataSelector, new QFilter[] {new QFilter("name", "=", name)});
        if (userobject != null) {
            return userobject;
        }
        return null;
    }

    /**
     * 结算中心代收类型的收款单，执行pushifmrec操作下推内部单据
     * @param recBill
     */
    @SdkDeprecated
    public static void genIfmRecBill(DynamicObject recBill) {
        // Only bills whose receiving type is SETTLCENTER_COLLECT are pushed. Any other bill is
        // left untouched.
        if(isSettleCenterAndCompany(recBill)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright","true");
            OperationResult operationResult = OperateServiceHelper.executeOperate("pushifmrec", "cas_recbill", new Object[]{recBill.getLong("id")},option);
            if(!operationResult.isSuccess()){
                // A failed push is turned into a KDBizException carrying the decoded error text.
                throw new KDBizException(decodeErrorMsg(operationResult));
            }
        }

    }

    /**
     * 结算中心-收款
     * 单据类型-结算中心对应内部公司收款待结算（收款单）
     */
    private static boolean isSettleCenterAndCompany(DynamicObject recBill) {
        // Requires receivingtype to be set on the bill, because its biztype is read directly.
        String receivingType = recBill.getDynamicObject("receivingtype").getString("biztype");
        return receivingType.equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
    }

    /**
     * 解析操作错误结果，并组装成单一错误消息文本
     *
     * @param operationResult - 操作结果
     * @return 错误消息文本
     */
    public static String decodeErrorMsg(OperationResult operationResult) {
        String errMsg;
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Successes are counted as well as errors. For example, one error plus one successful pk
        // gives 2, so the multi-message path is used even though there is only one error.
        int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
        if (size > 1) {
            errMsg = decodeMultiErrorMsg(operationResult);
        } else {
            if (!errorInfos.isEmpty()) {
                // With exactly one error entry, that entry's own message is used; with none, the
                // result's overall message is returned.
                OperateErrorInfo errorInfo = (OperateErrorInfo) errorInfos.get(0);
                errMsg = errorInfo.getMessage();
            } else {
                errMsg = operationResult.getMessage();
            }
        }
        return errMsg;
    }

    /**
     * 组装多个错误消息文本
     *
     * @param operationResult - 操作结果
     * @return 错误消息文本
     */
    public static String decodeMultiErrorMsg(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder buf = new StringBuilder();
        int len = errorInfos.size();
        // At most the first five messages are kept, each followed by a newline. Seven errors give
        // five lines, and no errors give an empty string.
        for (int i = 0; i < 5 && i < len; ++i) {
            buf.append(errorInfos.get(i).getMessage()).append('\n');
        }
        return buf.toString();
    }

    /**
     * 某个汇票是否存在有效的收款单
     * @param draftBillId id 汇票信息
     */
    public static boolean existsRecBill(Long draftBillId){
        // Matches receipt bills whose draft-bill entries include this draft, whose status is the
        // PAY value and whose hotaccount is empty.
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftBillId);
        filter.and("billstatus", "=", BillStatusEnum.PAY.getValue());
        filter.and("hotaccount", "=", "");
        DynamicObject objs = BusinessDataServiceHelper.loadSingle("cas_recbill", "id", new QFilter[]{filter});
        // A bill counts only when one is loaded and its id is non-zero.
        if(objs != null && objs.getLong("id") != 0)
            return true;
        return false;
    }

    /**
     * 收款单的实际收款金额和匹配金额赋值，主要用于处理收款单的匹配其他单据类型，如付款单、自身其他单据尚未生成，需要生成未匹配数据
     * @param recBill
     */
    public static void dealMatchInfo(DynamicObject recBill) {
        //收款单和付款单的关联
        String payerType = recBill.getString("payertype");
        // Payer and payee are compared as Long values with compareTo, so equal ids match even when
        // they are different boxed objects.
        Long payerId = recBill.getLong("payer");
        Long payeeId = recBill.getDynamicObject("org").getLong("id");
        String sourceBillType = recBill.getString("sourcebilltype");
        //付款方为本组织且来源单据不是fca_transdownbill
        if ("bos_org".equals(payerType) && (payeeId.compareTo(payerId) == 0 && !"fca_transdownbill".equals(sourceBillType))) {
            // relateotherflow follows parameter cs1047 only for a receipt paid by the bill's own
            // org that did not come from fca_transdownbill; every other receipt gets false.
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(recBill.getDynamicObject("org").getLong("id"), "cs1047");
            recBill.set("relateotherflow", cs1047); //关联的其他单据
        } else {
            recBill.set("relateotherflow", false);
        }
        BigDecimal matchPayAmt = recBill.getBigDecimal("matchamountpay");
        // A zero matched-pay amount resets the unmatched pay amount to the full actual receipt.
        // For example, actrecamt 500 gives unmatchamountpay 500. A non-zero matched amount is left
        // as it is.
        if(matchPayAmt.compareTo(BigDecimal.ZERO)==0) {
            recBill.set("matchamountpay", BigDecimal.ZERO);
            recBill.set("unmatchamountpay", recBill.getBigDecimal("actrecamt"));
        }
        //智能收款单或者认领单下推的收款单，默认为已匹配
        if ("bei_intelrec".equals(sourceBillType) ||
                "cas_claimcenterbill".equals(sourceBillType)) {
            // Bills from smart receipts or the claim center are treated as fully matched: the
            // whole actual amount is matched and the flag is "1".
            recBill.set("matchamountrec", recBill.getBigDecimal("actrecamt"));
            recBill.set("unmatchamountrec", BigDecimal.ZERO);
            recBill.set("matchflag", "1");
        } else if (kd.fi.cas.util.StringUtils.isEmpty(recBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONE.getValue().equals(recBill.getString("matchflag"))
                || AutoMatchFlagEnum.NONEED.getValue().equals(recBill.getString("matchflag"))) {
            //其他来源的收款单，匹配状态为空、未匹配或无需匹配时，重置为未匹配金额
            recBill.set("matchamountrec", BigDecimal.ZERO);
            recBill.set("unmatchamountrec", recBill.getBigDecimal("actrecamt"));
            //匹配状态为空时默认为未匹配
            if (StringUtils.isEmpty(recBill.getString("matchflag")))
                recBill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
        }

        //计算并初始化匹配金额及匹配状态
        Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                recBill.getBigDecimal("matchamountrec"), recBill.getBigDecimal("unmatchamountrec"),
                recBill.getBoolean("relateotherflow"), recBill.getBigDecimal("matchamountpay"),
                recBill.getBigDecimal("unmatchamountpay"));
        AutoMatchHelper.initMatchAmount(recBill, tMatchResult,
                "matchamountrec", "unmatchamountrec", "matchflag", "matchflagmsg");

        //来源为cdm_drafttradebill且首行核心单据为付款单时，匹配状态置为8
        if ("cdm_drafttradebill".equals(sourceBillType)) {
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            if (EmptyUtil.isNoEmpty(entry)) {
                // Only the first entry's core bill type decides this.
                String e_corebilltype = entry.get(0).getString("e_corebilltype");
                if ("cas_paybill".equals(e_corebilltype)) {
                    recBill.set("matchflag", "8");
                }
            }
        }
    }

    /**
     * Checks for the property first, so entity types without a bizfingerprint field are left
     * alone. Only a non-empty value is cleared.
     */
    public static void clearBizFingerPrint(DynamicObject recBill) {
        if (recBill.getDataEntityType().getProperties().containsKey("bizfingerprint") && !EmptyUtil.isEmpty(recBill.getString("bizfingerprint")))
            recBill.set("bizfingerprint", null);
    }

    /**
     * 按收款单的来源单据类型生成回写费用单据的任务
     */
    public static void writeBackEr(Set<DynamicObject> writeBackErRecBills, WriteBackOperateEnum operateEnum) {

        // An empty set queues nothing.
        if (!writeBackErRecBills.isEmpty()) {

            // The source type is read from whichever element the set yields first, so every bill
            // in the set is treated as having that source. Any type other than er_dailyloanbill is
            // sent as er_repaymentbill.
            String sourcebilltype = writeBackErRecBills.stream().findFirst().get().getString("sourcebilltype");
            if (!"er_dailyloanbill".equals(sourcebilltype) &&
                    !"er_repaymentbill".equals(sourcebilltype)) {
                sourcebilltype = "er_repaymentbill";
            }
            //组装回写任务
            WriteBackTask writeBackTask = new WriteBackTask();
            writeBackTask.setOperation(operateEnum);
            writeBackTask.setSourceEntityKey(sourcebilltype);
            writeBackTask.setEntityKey("cas_recbill");
            writeBackTask.setBillPks(writeBackErRecBills.stream().map(r -> r.getLong("id")).toArray(Long[]::new));

            // Only RECEIVE maps to receivingrec; every other operation enum is sent as cancelrec.
            String opKey = WriteBackOperateEnum.RECEIVE.equals(operateEnum) ? "receivingrec" : "cancelrec";
            // Three entries are stored, so capacity 6 avoids a resize.
            Map<String, Object> param = new HashMap<>(6);
            param.put("dataEntities", writeBackErRecBills.toArray(new DynamicObject[0]));
            param.put("operate", opKey);
            param.put("billType", "cas_recbill");
            writeBackTask.setParams(new Object[]{param});

            // The task is queued with RecWriteBackErConsumer, which receives the parameter map
            // built above.
            WriteBackTaskHelper.addWriteBackTask(writeBackTask, new RecWriteBackErConsumer());
        }
    }

    public static List<DynamicObject> getRecBillsNeedLinkErSource(DynamicObject[] recBills) {

        // Duplicate bills share one id in the lookup, but each array element is still filtered on
        // its own below.
        Long[] recIds = Arrays.stream(recBills)
                .map(i -> i.getLong("id")).distinct().toArray(Long[]::new);

        // 关联的收款单id与对应关联单据id map
        Map<Long, Set<Long>> targetBillIdMap = CasBotpHelper.batchGetDestBillBySrcBill(
                "cas_recbill", recIds, "er_repaymentbill");

        return Arrays.stream(recBills)
                .filter(rec -> {
                    Set<Long> targetIds = targetBillIdMap.get(rec.getLong("id"));
                    if (EmptyUtil.isNoEmpty(targetIds)) {
                        Set<Long> sourceIds = rec.getDynamicObjectCollection("entry")
                                .stream()
                                .map(en -> en.getLong("e_sourcebillid"))
                                .collect(Collectors.toSet());
                        // A bill is dropped when any downstream repayment id equals one of its
                        // entries' source ids. For example, downstream {7} with sources {7, 8} is
                        // dropped, while downstream {9} is kept.
                        return targetIds.stream().noneMatch(sourceIds::contains);
                    }
                    // Bills with no downstream repayment bill are always kept.
                    return true;
                })
                .collect(Collectors.toList());
    }
}
