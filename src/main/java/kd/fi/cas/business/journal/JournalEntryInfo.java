/*
 * One fund-flow row of a journal to be: its fund-flow item, amount, local amount and the
 * counterparty (none: the journal's own).
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class JournalEntryInfo {

    private DynamicObject fundFlowItem;
    private BigDecimal amount;
    private BigDecimal localAmount;
    private String oppUnit;

    public JournalEntryInfo(DynamicObject fundFlowItem, BigDecimal amount, BigDecimal localAmount, String oppUnit) {
        this.fundFlowItem = fundFlowItem;
        this.amount = amount;
        this.localAmount = localAmount;
        this.oppUnit = oppUnit;
    }

    public DynamicObject getFundFlowItem() {
        return fundFlowItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public String getOppUnit() {
        return oppUnit;
    }
}
