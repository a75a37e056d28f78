/*
 * Holds lookup caches for the payment-schedule push executors. Most maps are keyed by a Long id
 * and map to a DynamicObject record: currency, fund usage, settle type, bank and cash accounts,
 * exchange-rate and draft tables, transaction type, payment bills and payee data. One field holds
 * a default payment bill type. Every map starts empty and non-null. Each getter hands back the
 * live map, so entries added through it land in this holder, and each setter swaps out the whole
 * map.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExecutorCommonResource {

    /**
     * Each map starts with capacity 16. A map is null only if a setter is given null.
     */
    private Map<Long, DynamicObject> currencyMap = new HashMap<>(16);
    private Map<Long, DynamicObject> fundUsageMap = new HashMap<>(16);
    private Map<Long, DynamicObject> settleTypeMap = new HashMap<>(16);
    private Map<Long, DynamicObject> acctBankMap = new HashMap<>(16);
    private Map<Long, DynamicObject> cashAcctMap = new HashMap<>(16);
    private Map<Long, DynamicObject> applyCurrencyMap = new HashMap<>(16);
    private Map<Long, DynamicObject> exratetableMap = new HashMap<>(16);
    private Map<Long, DynamicObject> drafttableMap = new HashMap<>(16);
    private Map<Long, DynamicObject> tranTypeMap = new HashMap<>(16);
    /**
     * Uses the same Long-keyed shape as the other caches, with DynamicObject values.
     */
    private Map<Long, DynamicObject> casPayBills = new HashMap<>(16);
    // 默认付款单单据类型
    DynamicObject defaultPaymentBillType = null;

    // 收款人银行账号缓存
    private Map<Long, DynamicObject> payeeBankMap = new HashMap<>(16);
    /**
     * The key is a Long, as in payeeBankMap. The field keeps its name as written.
     */
    private Map<Long, DynamicObject> userPayeerMap = new HashMap<>(16);
    // 收款方现金账号缓存
    private Map<String, DynamicObject> payeeCashAccountMap = new HashMap<>(16);


    /**
     * The getters return the field itself, not a copy. Code that puts into the returned map
     * therefore fills this holder's cache for every other reader.
     */
    public Map<Long, DynamicObject> getCurrencyMap() {
        return currencyMap;
    }

    /**
     * The setters swap in a new map. A map obtained earlier from the getter stays the old one and
     * no longer sees later writes.
     */
    public void setCurrencyMap(Map<Long, DynamicObject> currencyMap) {
        this.currencyMap = currencyMap;
    }

    public Map<Long, DynamicObject> getFundUsageMap() {
        return fundUsageMap;
    }

    public void setFundUsageMap(Map<Long, DynamicObject> fundUsageMap) {
        this.fundUsageMap = fundUsageMap;
    }

    public Map<Long, DynamicObject> getSettleTypeMap() {
        return settleTypeMap;
    }

    public void setSettleTypeMap(Map<Long, DynamicObject> settleTypeMap) {
        this.settleTypeMap = settleTypeMap;
    }

    public Map<Long, DynamicObject> getAcctBankMap() {
        return acctBankMap;
    }

    public void setAcctBankMap(Map<Long, DynamicObject> acctBankMap) {
        this.acctBankMap = acctBankMap;
    }

    public Map<Long, DynamicObject> getCashAcctMap() {
        return cashAcctMap;
    }

    public void setCashAcctMap(Map<Long, DynamicObject> cashAcctMap) {
        this.cashAcctMap = cashAcctMap;
    }

    public Map<Long, DynamicObject> getApplyCurrencyMap() {
        return applyCurrencyMap;
    }

    public void setApplyCurrencyMap(Map<Long, DynamicObject> applyCurrencyMap) {
        this.applyCurrencyMap = applyCurrencyMap;
    }

    public Map<Long, DynamicObject> getExratetableMap() {
        return exratetableMap;
    }

    public void setExratetableMap(Map<Long, DynamicObject> exratetableMap) {
        this.exratetableMap = exratetableMap;
    }

    public Map<Long, DynamicObject> getDrafttableMap() {
        return drafttableMap;
    }

    public void setDrafttableMap(Map<Long, DynamicObject> drafttableMap) {
        this.drafttableMap = drafttableMap;
    }

    public Map<Long, DynamicObject> getTranTypeMap() {
        return tranTypeMap;
    }

    public void setTranTypeMap(Map<Long, DynamicObject> tranTypeMap) {
        this.tranTypeMap = tranTypeMap;
    }

    /**
     * This value is null until it is set, and nothing in this holder loads it.
     */
    public DynamicObject getDefaultPaymentBillType() {
        return defaultPaymentBillType;
    }

    public void setDefaultPaymentBillType(DynamicObject defaultPaymentBillType) {
        this.defaultPaymentBillType = defaultPaymentBillType;
    }

    public Map<Long, DynamicObject> getCasPayBills() {
        return casPayBills;
    }

    public void setCasPayBills(Map<Long, DynamicObject> casPayBills) {
        this.casPayBills = casPayBills;
    }

    public Map<Long, DynamicObject> getPayeeBankMap() {
        return payeeBankMap;
    }

    public void setPayeeBankMap(Map<Long, DynamicObject> payeeBankMap) {
        this.payeeBankMap = payeeBankMap;
    }

    public Map<Long, DynamicObject> getUserPayeerMap() {
        return userPayeerMap;
    }

    public void setUserPayeerMap(Map<Long, DynamicObject> userPayeerMap) {
        this.userPayeerMap = userPayeerMap;
    }

    /**
     * This is the only cache keyed by a String. How the key is built is decided by the callers
     * that fill it.
     */
    public Map<String, DynamicObject> getPayeeCashAccountMap() {
        return payeeCashAccountMap;
    }

    public void setPayeeCashAccountMap(Map<String, DynamicObject> payeeCashAccountMap) {
        this.payeeCashAccountMap = payeeCashAccountMap;
    }


}
