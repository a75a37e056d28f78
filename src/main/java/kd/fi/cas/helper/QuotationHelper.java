/*
 * Currency conversion by quotation type: with an indirect quotation ("1") the amount is divided by
 * the rate, otherwise multiplied, and the result is rounded half up to the given precision.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class QuotationHelper {

    /** 折算为本位币 */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal exchangeRate, String quotation, int precision) {
        return calAmtByRate(amount, exchangeRate, quotation, precision);
    }

    /** 按汇率折算金额; an empty amount or rate gives 0. */
    public static BigDecimal calAmtByRate(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        if (amount == null || rate == null || rate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        if ("1".equals(quotation)) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
