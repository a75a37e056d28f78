/*
 * Constants of payment scheduling (付款排程) on the cash side: the source bill types whose payment
 * bills are never put to wait for scheduling.
 */
package kd.fi.cas.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PayScheBillConstants {

    /**
     * 不进入付款排程的来源单据类型：由付款单生成的付款单（拆分、冲销）已随原单排程，票据交易单已锁定票据
     */
    public static final Set<String> EXCLUDE_PUSH_SCHE_BILL_TYPES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("cas_paybill", "cdm_drafttradebill")));
}
