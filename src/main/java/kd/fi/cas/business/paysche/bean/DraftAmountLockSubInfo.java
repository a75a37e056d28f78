/*
 * One draft of a lock request: the draft id, the amount to lock, the draft log line it updates
 * (0: none yet) and the trade status and kind written on that log line.
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;

public class DraftAmountLockSubInfo {

    /** 票据id */
    private Long billId;
    /** 票据日志id */
    private Long billLogId;
    /** 锁定金额 */
    private BigDecimal dealAmount;
    /** 交易状态 */
    private String billTradeStatus;
    /** 交易类型 */
    private String billTrade;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }
}
