/*
 * One answer of the balance model: the balance of an organization, account (type "1" cash,
 * "2" bank) and currency over the requested dates, filled as the query type asks: opening
 * balance, closing balance, cumulative debit and credit amounts.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.Date;

public class ResponseBalances {

    /** 组织 */
    private Long orgId;
    /** 账户 */
    private Long acctId;
    /** 账户类型 1现金 2银行 */
    private String acctType;
    /** 币别 */
    private Long currencyId;
    /** 开始日期 */
    private Date startDate;
    /** 结束日期 */
    private Date endDate;
    /** 期初余额 */
    private BigDecimal beginBalance;
    /** 期末余额 */
    private BigDecimal endBalance;
    /** 借方累计 */
    private BigDecimal debitAmount;
    /** 贷方累计 */
    private BigDecimal creditAmount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }

    public String getAcctType() {
        return acctType;
    }

    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getBeginBalance() {
        return beginBalance;
    }

    public void setBeginBalance(BigDecimal beginBalance) {
        this.beginBalance = beginBalance;
    }

    public BigDecimal getEndBalance() {
        return endBalance;
    }

    public void setEndBalance(BigDecimal endBalance) {
        this.endBalance = endBalance;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }
}
