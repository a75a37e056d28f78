/*
 * One payment schedule (付款计划) to be paid by a payment bill, as the schedule module sends it:
 * the business source bill and entry it pays, the merge batch it belongs to, the fund and draft
 * amounts, and the payer, payee, settlement and draft data the bill is filled from.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A plain value holder with no checks: every setter stores what it is given and every getter
 * returns it unchanged, so no field is validated or kept consistent with another here. Because the
 * class is serializable through java.io, each value put in its fields, including the contents of
 * its lists and maps, must be serializable too, or writing the object fails with
 * NotSerializableException.
 */
public class PaySchePayInfo implements Serializable {

    /**
     * The version id is fixed at 1L. Adding fields keeps old serialized data readable, with the
     * new fields left at their defaults. Changing the id makes data written with the old id fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** 付款计划(排程单)id */
    private Long scheId;
    /** 业务源单类型 */
    private String sourceBillType;
    /** 业务源单id */
    private Long sourceBillId;
    /** 业务源单分录id */
    private String sourceEntryId;
    /** 合并付款批次号 */
    private String batchSeqNo;
    /** 是否合并付款 */
    private boolean mergeFlag;
    /** 合并付款的主付款计划 */
    private boolean masterData;
    /** 待排程付款单直接转为排程付款 */
    private boolean statusConvert;
    /** 资金付款金额 */
    private BigDecimal scheAmt;
    /** 票据付款金额 */
    private BigDecimal draftBillAmt;
    /** 付款币别 */
    private Long currencyId;
    /** 申请币别 */
    private Long applyCurrencyId;
    /** 汇率表 */
    private Long exratetableId;
    /** 约定汇率 */
    private BigDecimal exchangerate;
    /** 约定汇率换算方式 */
    private String quotation;
    /** 结算方式 */
    private Long settleTypeId;
    /** 付款银行账户 */
    private Long acctBankId;
    /** 付款现金账户 */
    private Long cashAcctId;
    /** 付款通道 */
    private String payChannel;
    /** 资金用途 */
    private Long fundUsageId;
    /** 用途 */
    private String transferpost;
    /** 跨境交易类型 */
    private Long crossTranTypeId;
    /** 业务分类 */
    private String businessType;
    /** 机构编码 */
    private String institutionCode;
    /** 机构名称 */
    private String institutionName;
    /** 期望付款日期 */
    private Date expectDate;
    /** 付款日期 */
    private Date expectPayDate;
    /** 付款类型 */
    private Long paymentType;
    /** 收款人类型 */
    private String payeetype;
    /** 收款人 */
    private Long payee;
    /** 收款人名称 */
    private String payeename;
    /** 收款人基础资料类型 */
    private String itempayeetype;
    /** 收款人基础资料 */
    private Long itempayee;
    /** 收款账号 */
    private String payeebanknum;
    /** 收款账户名称 */
    private String payeebankname;
    /** 收款银行 */
    private Long payeebank;
    /** 收款开户行名称 */
    private String recaccbankname;
    /** 票据结算方式 */
    private Long draftSettleTypeId;
    /** 票据结算方式类别 */
    private String draftSettleType;
    /** 票据付款通道 */
    private String draftpaychannel;
    /** 票据付款账户 */
    private Long draftPayAcctId;
    /** 付款票据 */
    private List<Long> draftBillIds;
    /** 票据id-交易金额 */
    private Map<Long, BigDecimal> draftInfoMap;
    /** 票据id-锁定日志id */
    private Map<Long, Long> draftIdLogIdMap;
    /** 到单号 */
    private String lcarrivalNo;
    /** 轧差标识 */
    private Boolean isbilldibs;
    /** 接收方id */
    private String receiveId;
    /** 二开扩展字段 */
    private Map<String, Object> secondaryFields;

    /** 有资金付款金额 */
    public boolean hasFundAmt() {
        // signum is used instead of equals(BigDecimal.ZERO) so that the scale does not matter:
        // 0.00 gives false, while equals would treat it as non-zero. A null amount or a negative
        // one such as -5 also gives false, and 300.00 gives true.
        return scheAmt != null && scheAmt.signum() > 0;
    }

    /** 有票据付款金额 */
    public boolean hasBillAmt() {
        // Works like hasFundAmt on the draft amount. The two checks are independent, so one
        // schedule can have both a fund and a draft amount, one of them, or neither. For example,
        // scheAmt 300 with draftBillAmt null makes hasFundAmt true and hasBillAmt false.
        return draftBillAmt != null && draftBillAmt.signum() > 0;
    }

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    /**
     * Held as a String, unlike sourceBillId, which is a Long. Any lookup by entry id must compare
     * text, or convert the value first.
     */
    public String getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(String sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    /**
     * Null until set. Nothing here ties it to mergeFlag, so a batch number can be present on a
     * schedule that is not merged.
     */
    public String getBatchSeqNo() {
        return batchSeqNo;
    }

    public void setBatchSeqNo(String batchSeqNo) {
        this.batchSeqNo = batchSeqNo;
    }

    /**
     * A primitive boolean, so an unset flag reads as false rather than null. "Not merged" and "not
     * sent" therefore look the same.
     */
    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    /**
     * Also defaults to false. The class does not check that it is set only when mergeFlag is true.
     */
    public boolean isMasterData() {
        return masterData;
    }

    public void setMasterData(boolean masterData) {
        this.masterData = masterData;
    }

    public boolean isStatusConvert() {
        return statusConvert;
    }

    public void setStatusConvert(boolean statusConvert) {
        this.statusConvert = statusConvert;
    }

    /**
     * May be null. Unboxing or arithmetic on it must check for null first, or use hasFundAmt,
     * which treats null as no amount.
     */
    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    /**
     * May be null, like scheAmt. Nothing here checks it against the sum of the amounts in
     * draftInfoMap.
     */
    public BigDecimal getDraftBillAmt() {
        return draftBillAmt;
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        this.draftBillAmt = draftBillAmt;
    }

    /**
     * The Long id fields start as null. Assigning one to a primitive long throws
     * NullPointerException when it was never set.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getApplyCurrencyId() {
        return applyCurrencyId;
    }

    public void setApplyCurrencyId(Long applyCurrencyId) {
        this.applyCurrencyId = applyCurrencyId;
    }

    public Long getExratetableId() {
        return exratetableId;
    }

    public void setExratetableId(Long exratetableId) {
        this.exratetableId = exratetableId;
    }

    /**
     * May be null when no agreed rate was sent. It is stored without any scale or rounding.
     */
    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    public Long getCashAcctId() {
        return cashAcctId;
    }

    public void setCashAcctId(Long cashAcctId) {
        this.cashAcctId = cashAcctId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public Long getFundUsageId() {
        return fundUsageId;
    }

    public void setFundUsageId(Long fundUsageId) {
        this.fundUsageId = fundUsageId;
    }

    public String getTransferpost() {
        return transferpost;
    }

    public void setTransferpost(String transferpost) {
        this.transferpost = transferpost;
    }

    public Long getCrossTranTypeId() {
        return crossTranTypeId;
    }

    public void setCrossTranTypeId(Long crossTranTypeId) {
        this.crossTranTypeId = crossTranTypeId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getInstitutionCode() {
        return institutionCode;
    }

    public void setInstitutionCode(String institutionCode) {
        this.institutionCode = institutionCode;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    /**
     * Date is mutable and the getter returns the stored object itself, so changing the returned
     * date also changes this info. The same holds for expectPayDate.
     */
    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getExpectPayDate() {
        return expectPayDate;
    }

    public void setExpectPayDate(Date expectPayDate) {
        this.expectPayDate = expectPayDate;
    }

    public Long getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Long paymentType) {
        this.paymentType = paymentType;
    }

    public String getPayeetype() {
        return payeetype;
    }

    public void setPayeetype(String payeetype) {
        this.payeetype = payeetype;
    }

    public Long getPayee() {
        return payee;
    }

    public void setPayee(Long payee) {
        this.payee = payee;
    }

    public String getPayeename() {
        return payeename;
    }

    public void setPayeename(String payeename) {
        this.payeename = payeename;
    }

    public String getItempayeetype() {
        return itempayeetype;
    }

    public void setItempayeetype(String itempayeetype) {
        this.itempayeetype = itempayeetype;
    }

    public Long getItempayee() {
        return itempayee;
    }

    public void setItempayee(Long itempayee) {
        this.itempayee = itempayee;
    }

    public String getPayeebanknum() {
        return payeebanknum;
    }

    public void setPayeebanknum(String payeebanknum) {
        this.payeebanknum = payeebanknum;
    }

    public String getPayeebankname() {
        return payeebankname;
    }

    public void setPayeebankname(String payeebankname) {
        this.payeebankname = payeebankname;
    }

    public Long getPayeebank() {
        return payeebank;
    }

    public void setPayeebank(Long payeebank) {
        this.payeebank = payeebank;
    }

    public String getRecaccbankname() {
        return recaccbankname;
    }

    public void setRecaccbankname(String recaccbankname) {
        this.recaccbankname = recaccbankname;
    }

    public Long getDraftSettleTypeId() {
        return draftSettleTypeId;
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        this.draftSettleTypeId = draftSettleTypeId;
    }

    public String getDraftSettleType() {
        return draftSettleType;
    }

    public void setDraftSettleType(String draftSettleType) {
        this.draftSettleType = draftSettleType;
    }

    public String getDraftpaychannel() {
        return draftpaychannel;
    }

    public void setDraftpaychannel(String draftpaychannel) {
        this.draftpaychannel = draftpaychannel;
    }

    public Long getDraftPayAcctId() {
        return draftPayAcctId;
    }

    public void setDraftPayAcctId(Long draftPayAcctId) {
        this.draftPayAcctId = draftPayAcctId;
    }

    /**
     * Returned by reference, so a caller that adds to or clears the list changes this info. It
     * starts as null, unlike the lists in DraftLockInfo, which start empty.
     */
    public List<Long> getDraftBillIds() {
        return draftBillIds;
    }

    public void setDraftBillIds(List<Long> draftBillIds) {
        this.draftBillIds = draftBillIds;
    }

    /**
     * Keyed by draft id. Nothing here makes its keys match draftBillIds. It is null until set, so
     * iterate only after a null check.
     */
    public Map<Long, BigDecimal> getDraftInfoMap() {
        return draftInfoMap;
    }

    public void setDraftInfoMap(Map<Long, BigDecimal> draftInfoMap) {
        this.draftInfoMap = draftInfoMap;
    }

    /**
     * Null until set. A draft id missing from this map gives null from get, not 0.
     */
    public Map<Long, Long> getDraftIdLogIdMap() {
        return draftIdLogIdMap;
    }

    public void setDraftIdLogIdMap(Map<Long, Long> draftIdLogIdMap) {
        this.draftIdLogIdMap = draftIdLogIdMap;
    }

    public String getLcarrivalNo() {
        return lcarrivalNo;
    }

    public void setLcarrivalNo(String lcarrivalNo) {
        this.lcarrivalNo = lcarrivalNo;
    }

    /**
     * A Boolean wrapper, so it has three states: true, false or unset (null). Using it directly in
     * an if statement or as a primitive boolean throws NullPointerException when it is null.
     */
    public Boolean getIsbilldibs() {
        return isbilldibs;
    }

    public void setIsbilldibs(Boolean isbilldibs) {
        this.isbilldibs = isbilldibs;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    /**
     * Null until set and returned by reference, so callers must check for null before reading
     * keys. Values are typed Object, so a reader must cast each value itself.
     */
    public Map<String, Object> getSecondaryFields() {
        return secondaryFields;
    }

    /**
     * The map is stored as given, not copied. Later changes made through the caller's reference
     * show up here, and any non-serializable value stored in it breaks serialization of the whole
     * info.
     */
    public void setSecondaryFields(Map<String, Object> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }
}
