/*
 * The amounts of one payment detail that a push-down writes back: the pay amount and the actual
 * amount before this write-back (pre) and after it (post).
 */
package kd.fi.cas.business.writeback;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayBillAmount implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal prePayAmount = BigDecimal.ZERO;
    private BigDecimal preActAmount = BigDecimal.ZERO;
    private BigDecimal postPayAmount = BigDecimal.ZERO;
    private BigDecimal postActAmount = BigDecimal.ZERO;

    /** Adds another link's amounts of the same detail. */
    public void add(BigDecimal prePay, BigDecimal preAct, BigDecimal postPay, BigDecimal postAct) {
        prePayAmount = prePayAmount.add(prePay);
        preActAmount = preActAmount.add(preAct);
        postPayAmount = postPayAmount.add(postPay);
        postActAmount = postActAmount.add(postAct);
    }

    public BigDecimal getPrePayAmount() {
        return prePayAmount;
    }

    public BigDecimal getPreActAmount() {
        return preActAmount;
    }

    public BigDecimal getPostPayAmount() {
        return postPayAmount;
    }

    public BigDecimal getPostActAmount() {
        return postActAmount;
    }
}
