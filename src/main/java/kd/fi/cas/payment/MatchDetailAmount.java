/*
 * The amounts of a matched payment result: what was actually paid, the fee, the agreed rate and the
 * pay date, as PaymentFillPropHelper.changePayBillInfo applies them to a payment bill.
 */
package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.util.Date;

public class MatchDetailAmount {

    private final BigDecimal payAmt;
    private final BigDecimal fee;
    private final BigDecimal agreedRate;
    private final Date payDate;

    public MatchDetailAmount(BigDecimal payAmt, BigDecimal fee, BigDecimal agreedRate, Date payDate) {
        this.payAmt = payAmt;
        this.fee = fee;
        this.agreedRate = agreedRate;
        this.payDate = payDate;
    }

    public BigDecimal getPayAmt() {
        return payAmt;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public BigDecimal getAgreedRate() {
        return agreedRate;
    }

    public Date getPayDate() {
        return payDate;
    }
}
