/*
 * Base of the write-back checks of a push-down from payment applications (cas_payapplybill) to
 * payment bills (cas_paybill). Each parameter map is one written-back payment detail: paybillid,
 * payapplybillid, payinfoid (the detail's id) and its amounts prepayamount, preactamount,
 * postpayamount, postactamount. handleBillInfo gives "payBills" (the pay bills already saved, by
 * id), "payApplyBills" (the application bills grouped by pay bill id) and "payBillAmount" (the
 * summed amounts by detail id). Also the payment statuses a detail may be pushed down in, and
 * the sign rules of amounts.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayStatusEnum;

public abstract class AbstractWriteBackValidate {

    // 不分摊到付款批次：未付款、已排款
    protected static final Set<String> NON_PART_PAYMENT_STATUS = new HashSet<>(Arrays.asList(
            PayStatusEnum.UNPAID.getValue(), PayStatusEnum.ARRANGED.getValue()));

    // 分摊到付款批次：未付款、已排款、付款中
    protected static final Set<String> PART_PAYMENT_STATUS = new HashSet<>(Arrays.asList(
            PayStatusEnum.UNPAID.getValue(), PayStatusEnum.ARRANGED.getValue(), PayStatusEnum.PAYING.getValue()));

    /**
     * One pass over params builds the pay-bill-to-application links and the summed amounts. Two
     * bulk loads follow, one for the pay bills and one for the application bills.
     * Insertion-ordered maps keep payApplyBills in the order the pay bills first appear in params.
     */
    protected Map<String, Object> handleBillInfo(List<Map<String, Object>> params) {
        Map<Long, Set<Long>> applyIdsByPayBill = new LinkedHashMap<>(16);
        Map<Long, PayBillAmount> payBillAmount = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            Long payBillId = toLong(param.get("paybillid"));
            // Each pay bill and application pair is recorded once, because the ids go into a set.
            // A row without paybillid is filed under pay bill 0.
            applyIdsByPayBill.computeIfAbsent(payBillId, k -> new LinkedHashSet<>()).add(toLong(param.get("payapplybillid")));
            // Rows with the same payinfoid are summed. For example, two rows with prepayamount 100
            // and 50 give a PayBillAmount whose prePayAmount is 150.
            payBillAmount.computeIfAbsent(toLong(param.get("payinfoid")), k -> new PayBillAmount())
                    .add(toAmount(param.get("prepayamount")), toAmount(param.get("preactamount")),
                            toAmount(param.get("postpayamount")), toAmount(param.get("postactamount")));
        }

        // 已保存的付款单（新下推的付款单不在库中）
        Map<Long, DynamicObject> payBills = new HashMap<>(16);
        // Only pay bills already in the database are found, so a newly pushed bill id has no entry
        // in payBills.
        for (DynamicObject payBill : BusinessDataServiceHelper.load("cas_paybill",
                "id,entry.e_sourcebillid,entry.e_sourcebillentryid",
                new QFilter[]{new QFilter("id", "in", applyIdsByPayBill.keySet())})) {
            payBills.put(payBill.getLong("id"), payBill);
        }

        Set<Long> applyIds = new HashSet<>(16);
        // The union of all application ids means an application shared by several pay bills is
        // loaded only once.
        applyIdsByPayBill.values().forEach(applyIds::addAll);
        Map<Long, DynamicObject> applyBills = new HashMap<>(16);
        for (DynamicObject applyBill : BusinessDataServiceHelper.load("cas_payapplybill",
                "id,billstatus,payeeamount,ispartpayment,refundandrepay,cas_payapplyentry.e_payeeamount,"
                        + "cas_payinfo.entry_paystatus,cas_payinfo.entry_payeeamount,cas_payinfo.entry_lockedamount,"
                        + "cas_payinfo.entry_paidamount,cas_payinfo.entry_invalid,cas_payinfo.entry_refundamount",
                new QFilter[]{new QFilter("id", "in", applyIds)})) {
            applyBills.put(applyBill.getLong("id"), applyBill);
        }
        Map<Long, List<DynamicObject>> payApplyBills = new LinkedHashMap<>(16);
        applyIdsByPayBill.forEach((payBillId, ids) -> {
            List<DynamicObject> list = new ArrayList<>(ids.size());
            // Application ids that were not loaded are dropped. A pay bill whose applications are
            // all missing still gets a key, with an empty list.
            ids.stream().map(applyBills::get).filter(Objects::nonNull).forEach(list::add);
            payApplyBills.put(payBillId, list);
        });

        // The values are typed maps keyed by Long, so callers have to cast what they read back by
        // these keys.
        Map<String, Object> results = new HashMap<>(4);
        results.put("payBills", payBills);
        results.put("payApplyBills", payApplyBills);
        results.put("payBillAmount", payBillAmount);
        return results;
    }

    /** 金额同向：没有一正一负 */
    protected boolean isSameOrientation(BigDecimal... amounts) {
        // Zeros count as neither sign. So (100, 0, 50) and (0, -30) are same-oriented, (100, -20)
        // is not, and no arguments gives true.
        boolean positive = Arrays.stream(amounts).anyMatch(a -> a.signum() > 0);
        boolean negative = Arrays.stream(amounts).anyMatch(a -> a.signum() < 0);
        return !(positive && negative);
    }

    /** 负数方向 */
    protected boolean negativeDirection(BigDecimal amount) {
        // Zero is not a negative direction; only a signum of -1 is.
        return amount.signum() < 0;
    }

    private static Long toLong(Object value) {
        // The value is parsed from its text, so a Long, an Integer or a digit string all work. A
        // null gives 0L, and text such as "12.0" throws NumberFormatException.
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    private static BigDecimal toAmount(Object value) {
        // A null gives zero. Otherwise the value is parsed from its text, so the scale is kept:
        // "10.50" stays at scale 2.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
