/*
 * One automatic match of a bank transaction detail with a business bill, as the bank-enterprise
 * module's matching service and the cash flow-confirm log take it: the detail (entity, number, id),
 * the bill (entity, number, id, entry id), the currency, a remark, the matched amount, the bank
 * check flag, the business date, the match id and the direction ("pay" or "rec").
 */
package kd.fi.cas.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class AutoMatchInfoParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sourceEntity;
    private final String sourceBillNo;
    private final Long sourceBillId;
    private final String targetEntity;
    private final String targetBillNo;
    private final Long targetBillId;
    private final Long targetEntryId;
    private final Long currencyId;
    private final String remark;
    private final BigDecimal amount;
    private final String bankCheckFlag;
    private final Date bizDate;
    private final String matchId;
    private final String direction;

    public AutoMatchInfoParam(String sourceEntity, String sourceBillNo, Long sourceBillId, String targetEntity,
                              String targetBillNo, Long targetBillId, Long targetEntryId, Long currencyId, String remark,
                              BigDecimal amount, String bankCheckFlag, Date bizDate, String matchId, String direction) {
        this.sourceEntity = sourceEntity;
        this.sourceBillNo = sourceBillNo;
        this.sourceBillId = sourceBillId;
        this.targetEntity = targetEntity;
        this.targetBillNo = targetBillNo;
        this.targetBillId = targetBillId;
        this.targetEntryId = targetEntryId;
        this.currencyId = currencyId;
        this.remark = remark;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
        this.matchId = matchId;
        this.direction = direction;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public Long getTargetEntryId() {
        return targetEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getRemark() {
        return remark;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getDirection() {
        return direction;
    }
}
