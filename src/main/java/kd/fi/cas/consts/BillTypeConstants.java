/*
 * Ids of the preset bill types (bos_billtype) that change how a payment bill books its journals:
 * the synonym payment bill and the cash payment bill book under their own source bill types.
 */
package kd.fi.cas.consts;

public class BillTypeConstants {

    /** 同名划转付款单 */
    public static final Long PAYBILL_SYN = 1001L;

    /** 现金付款单 */
    public static final Long PAYBILL_CASH = 1002L;
}
