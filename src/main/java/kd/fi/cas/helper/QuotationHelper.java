/*
 * Currency conversion by quotation type: with an indirect quotation ("1") the amount is divided by
 * the rate, otherwise multiplied, and the result is rounded half up to the given precision; a
 * bill without its own quotation uses the direct one.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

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

    /** 单据未设置换算方式时的换算方式：直接汇率 */
    public static String quoteType(DynamicObject bill) {
        return "0";
    }
}
