/*
 * Converts amounts between a bill's currency and its base currency by the bill's exchange rate and
 * quotation: a direct quotation (0) multiplies by the rate, an indirect one (1) divides by it.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class QuotationHelper {

    /** 直接汇率 */
    private static final String DIRECT = "0";
    /** 间接汇率 */
    private static final String INDIRECT = "1";

    /**
     * 原币转本位币
     *
     * @param amount    原币金额
     * @param rate      汇率
     * @param quotation 换算方式 0：直接汇率 1：间接汇率
     * @param precision 本位币精度
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        if (amount == null || rate == null) {
            return BigDecimal.ZERO;
        }
        if (INDIRECT.equals(quotation)) {
            return rate.signum() == 0 ? BigDecimal.ZERO : amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /** 单据未设置换算方式时的换算方式：直接汇率 */
    public static String quoteType(DynamicObject bill) {
        return DIRECT;
    }
}
