/*
 * One request to the balance model: the source type (journal or bank-enterprise), the
 * organizations, cash and bank accounts and currencies, and the date range.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Set;

/**
 * Carries one balance request. AbstractBalanceData.getBalances reads the org, account and currency
 * sets and the two dates from it. Empty org or currency sets place no limit on the combinations.
 * An empty cash or bank account set yields no combinations of that account kind.
 */
public class RequestBalanceParameter {

    /** 余额来源, BalanceType 的值 */
    private int type;
    /** 取老余额表 */
    private boolean oldBalance;
    /** 组织 */
    private Set<Long> orgIds;
    /** 现金账户 */
    private Set<Long> cashAcctIds;
    /** 银行账户 */
    private Set<Long> bankAcctIds;
    /** 币别 */
    private Set<Long> currencyIds;
    /** 开始日期 */
    private Date startDate;
    /** 结束日期 */
    private Date endDate;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isOldBalance() {
        return oldBalance;
    }

    public void setOldBalance(boolean oldBalance) {
        this.oldBalance = oldBalance;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getCashAcctIds() {
        return cashAcctIds;
    }

    public void setCashAcctIds(Set<Long> cashAcctIds) {
        this.cashAcctIds = cashAcctIds;
    }

    public Set<Long> getBankAcctIds() {
        return bankAcctIds;
    }

    public void setBankAcctIds(Set<Long> bankAcctIds) {
        this.bankAcctIds = bankAcctIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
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
}
