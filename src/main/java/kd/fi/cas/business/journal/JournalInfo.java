/*
 * What a journal builder turns a bill (or a voucher entry) into: one journal to be, with its org,
 * account (bank or cash), amounts and direction, dates, source and counterparty, and its
 * fund-flow rows. AbstractBookJournalBuilder makes cas_bankjournal / cas_cashjournal objects of
 * it by the org's parameters.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Carries one journal to be as plain fields, with no checks between them. Each builder fills what
 * its source has, and direction decides which of the two amount fields holds the booked amount.
 * Both amounts start at zero, so a side a builder leaves unset reads as zero rather than null.
 * Every other field, localAmount and exchangeRate included, stays null until it is set.
 */
public class JournalInfo {
    /** 组织 */
    private DynamicObject org;
    /** 来源单据类型 */
    private String sourceBillType;
    /** 凭证的来源单据类型 */
    private String sourceBillTypeOfSourceBill;
    /** 来源单据id */
    private Long sourceBillId;
    /** 来源单据分录id */
    private Long sourceBillEntryId;
    /** 来源单据编号 */
    private String sourceBillNumber;
    /** 单据编号 */
    private String billno;
    /** 结算号 */
    private String settlementNumber;
    /** 来源 */
    private String source;
    /** 银行账户 */
    private DynamicObject accountBank;
    /** 现金账户 */
    private DynamicObject accountCash;
    /** 币别 */
    private DynamicObject currency;
    /** 出纳 */
    private DynamicObject cashier;
    /** 结算方式 */
    private DynamicObject settlementType;
    /** 支付渠道 */
    private String paychannel;
    /** 付款日期 */
    private Date payDate;
    /** 业务日期 */
    private Date bizDate;
    /** 记账日期 */
    private Date bookDate;
    /** 关联业务日期 */
    private Date relatedBizDate;
    /** 借方金额（收入） */
    private BigDecimal debitAmount = BigDecimal.ZERO;
    /** 贷方金额（支出） */
    private BigDecimal creditAmount = BigDecimal.ZERO;
    /** 方向: 1 贷方（支出）, 2 借方（收入） */
    private int direction;
    /** 本位币金额 */
    private BigDecimal localAmount;
    /** 汇率 */
    private BigDecimal exchangeRate;
    /** 摘要 */
    private String description;
    /** 票据号 */
    private String ticketNumber;
    /** 下载流水分录行号 */
    private Integer lineno;
    /** 对方单位 */
    private String oppUnit;
    /** 对方账号 */
    private String oppAcctNumber;
    /** 对方开户行 */
    private String oppBank;
    /** 对账标识, 逗号分隔 */
    private String bankCheckFlag;
    /** 同步对账 */
    private boolean synccheck;
    /** 批次号 */
    private String batchNo;
    /** 交易日期 */
    private Date traceDate;
    /** 起息日 */
    private Date avd;
    /** 付款日 */
    private Date pd;
    /** 制单日期 */
    private Date preparationdate;
    /** 手续费承担方 */
    private String feepayer;
    /** 是否密文 */
    private boolean isencryption;
    /** 手续费 */
    private BigDecimal fee;
    /** 收付款基础类型 */
    private DynamicObject rpBaseType;
    /** 收付类型 */
    private DynamicObject rpType;
    /** 资金流向分录 */
    private List<JournalEntryInfo> entry = new ArrayList<>();

    /**
     * Both builders copy the org of the bill or voucher itself, not of an entry.
     */
    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    /**
     * The payment builder gives cas_paybill or one of its two variants from sourceBillType. The
     * voucher builder always gives gl_voucher, so this type tells which of the two builders made
     * the journal.
     */
    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillTypeOfSourceBill() {
        return sourceBillTypeOfSourceBill;
    }

    /**
     * Set only by the voucher builder, to the number of the voucher's source bill type, or to an
     * empty string when the voucher has none.
     */
    public void setSourceBillTypeOfSourceBill(String sourceBillTypeOfSourceBill) {
        this.sourceBillTypeOfSourceBill = sourceBillTypeOfSourceBill;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    /**
     * For a payment bill this is the bill's id. For a voucher it is the voucher's id, and the row
     * within the voucher is kept in sourceBillEntryId.
     */
    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    /**
     * The voucher builder sets this to the voucher entry's id, since each qualifying entry gives
     * its own journal. The payment builder leaves it null because it makes one journal per whole
     * bill.
     */
    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public String getBillno() {
        return billno;
    }

    /**
     * Both builders put the same number here, in sourceBillNumber and in bankCheckFlag.
     */
    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getSettlementNumber() {
        return settlementNumber;
    }

    public void setSettlementNumber(String settlementNumber) {
        this.settlementNumber = settlementNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    /**
     * The payment builder copies both paying accounts straight from the bill, so either one may be
     * null. The voucher builder sets only the account its account kind picks, and that one is null
     * when the assist group names no account.
     */
    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public DynamicObject getAccountCash() {
        return accountCash;
    }

    public void setAccountCash(DynamicObject accountCash) {
        this.accountCash = accountCash;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public DynamicObject getCashier() {
        return cashier;
    }

    public void setCashier(DynamicObject cashier) {
        this.cashier = cashier;
    }

    public DynamicObject getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(DynamicObject settlementType) {
        this.settlementType = settlementType;
    }

    public String getPaychannel() {
        return paychannel;
    }

    public void setPaychannel(String paychannel) {
        this.paychannel = paychannel;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /**
     * The voucher builder prefers the entry's business date and falls back to the voucher's
     * business date.
     */
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    /**
     * Comes from the bill's bookdate or from the voucher's bookeddate.
     */
    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getRelatedBizDate() {
        return relatedBizDate;
    }

    public void setRelatedBizDate(Date relatedBizDate) {
        this.relatedBizDate = relatedBizDate;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    /**
     * Only the voucher builder sets this, and only for an entry whose original debit is non-zero.
     * The payment builder leaves it at its zero default.
     */
    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    /**
     * The payment builder puts the bill's actually paid amount here. The voucher builder puts the
     * entry's original credit here whenever the entry's debit is zero.
     */
    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Has to be kept in step with the two amounts by the caller; nothing here checks, for example,
     * that direction 1 comes with a credit amount.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    /**
     * The payment builder takes the bill's localamt. The voucher builder takes the local amount of
     * the side it chose: debitlocal with a debit, creditlocal otherwise.
     */
    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Comes from the bill's exchangerate or, for a voucher, from the entry's localrate.
     */
    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public Integer getLineno() {
        return lineno;
    }

    public void setLineno(Integer lineno) {
        this.lineno = lineno;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getOppAcctNumber() {
        return oppAcctNumber;
    }

    public void setOppAcctNumber(String oppAcctNumber) {
        this.oppAcctNumber = oppAcctNumber;
    }

    public String getOppBank() {
        return oppBank;
    }

    public void setOppBank(String oppBank) {
        this.oppBank = oppBank;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    /**
     * Both builders set this to a single bill or voucher number. A number with no comma makes it a
     * one-item list.
     */
    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public boolean getSynccheck() {
        return synccheck;
    }

    public void setSynccheck(boolean synccheck) {
        this.synccheck = synccheck;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Date getTraceDate() {
        return traceDate;
    }

    public void setTraceDate(Date traceDate) {
        this.traceDate = traceDate;
    }

    public Date getAvd() {
        return avd;
    }

    public void setAvd(Date avd) {
        this.avd = avd;
    }

    public Date getPd() {
        return pd;
    }

    public void setPd(Date pd) {
        this.pd = pd;
    }

    public Date getPreparationdate() {
        return preparationdate;
    }

    public void setPreparationdate(Date preparationdate) {
        this.preparationdate = preparationdate;
    }

    public String getFeepayer() {
        return feepayer;
    }

    public void setFeepayer(String feepayer) {
        this.feepayer = feepayer;
    }

    public boolean getIsencryption() {
        return isencryption;
    }

    public void setIsencryption(boolean isencryption) {
        this.isencryption = isencryption;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public DynamicObject getRpBaseType() {
        return rpBaseType;
    }

    public void setRpBaseType(DynamicObject rpBaseType) {
        this.rpBaseType = rpBaseType;
    }

    public DynamicObject getRpType() {
        return rpType;
    }

    public void setRpType(DynamicObject rpType) {
        this.rpType = rpType;
    }

    /**
     * Returns the live list, not a copy. The builders add fund-flow rows through it, so each add
     * lands in this journal.
     */
    public List<JournalEntryInfo> getEntry() {
        return entry;
    }

    /**
     * Replaces the list the builders add to. A null here would make a later getEntry().add throw.
     */
    public void setEntry(List<JournalEntryInfo> entry) {
        this.entry = entry;
    }
}
