/*
 * Query of the balance report: data source, account category, date range or period range, what
 * to return, the accounts, currencies and organizations, and whether combinations without a
 * balance appear as zero rows.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Date;
import java.util.Set;

import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Carries one balance report query as a plain mutable bean: each setter stores the value as given
 * and each getter returns it, with no checks. No field has a default except includeNullBalAsZero,
 * which is false until set. Both the date pair and the period pair sit here, and timeType records
 * which kind of range the query uses. toString lists every field by reflection.
 */
public class BalanceQueryParam {

    /** 数据源 */
    private BalDataSourceEnum dataSource;
    /** 账户类别 */
    private CategoryEnum balanceType;
    /** 按日期/按期间 */
    private TimeTypeEnum timeType;
    /** 期初/期末/累计/余额 */
    private BalanceQueryType balanceQueryType;
    /** 开始日期 */
    private Date startDate;
    /** 结束日期 */
    private Date endDate;
    /** 开始期间 */
    private Long periodFrom;
    /** 结束期间 */
    private Long periodTo;
    /** 现金账户 */
    private Set<Long> cashAcctIds;
    /** 银行账户 */
    private Set<Long> bankAcctIds;
    /** 币别 */
    private Set<Long> currencyIds;
    /** 组织 */
    private Set<Long> orgIds;
    /** 无余额的组合按零余额列示 */
    private boolean includeNullBalAsZero;

    /**
     * Null until set; BalDataSourceEnum.getEnum also returns null for a value it doesn't know, so
     * a data source taken from there may be null.
     */
    public BalDataSourceEnum getDataSource() {
        return dataSource;
    }

    public void setDataSource(BalDataSourceEnum dataSource) {
        this.dataSource = dataSource;
    }

    public CategoryEnum getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(CategoryEnum balanceType) {
        this.balanceType = balanceType;
    }

    public TimeTypeEnum getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeTypeEnum timeType) {
        this.timeType = timeType;
    }

    public BalanceQueryType getBalanceQueryType() {
        return balanceQueryType;
    }

    public void setBalanceQueryType(BalanceQueryType balanceQueryType) {
        this.balanceQueryType = balanceQueryType;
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

    /**
     * The period bounds are boxed Long and stay null until set, so a caller that unboxes them on a
     * date query gets a NullPointerException.
     */
    public Long getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(Long periodFrom) {
        this.periodFrom = periodFrom;
    }

    public Long getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(Long periodTo) {
        this.periodTo = periodTo;
    }

    /**
     * The id sets are kept by reference, not copied: a later change to the caller's set also
     * changes this query, and a set never set reads as null, not empty.
     */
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

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * A primitive, so a query that never sets it reports false and leaves combinations without a
     * balance out.
     */
    public boolean isIncludeNullBalAsZero() {
        return includeNullBalAsZero;
    }

    public void setIncludeNullBalAsZero(boolean includeNullBalAsZero) {
        this.includeNullBalAsZero = includeNullBalAsZero;
    }

    @Override
    public String toString() {
        // Reflection prints every field in short-prefix style, e.g.
        // BalanceQueryParam[dataSource=JOURNAL,...], including whole id sets and <null> for unset
        // fields.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
