/*
 * Checks that payment application bills may be pushed down into a payment bill, throwing
 * KDBizException with a localized message at the first rule that fails. execute takes from the
 * inherited handleBillInfo the pay bills, the application bills grouped by pay bill id, and the
 * per-payment-detail amounts. validate then walks every application bill, and validateAndCount
 * runs the status, invalid-flag and amount checks on each payment detail and sums the detail
 * amounts. That sum must match both the header and the application-entry total. Detail checks
 * apply only to details whose id is a key of the amount map; the others are still summed.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class PayBillWriteBackPayApplyValidate extends AbstractWriteBackValidate {

    /**
     * A private constructor plus a nested holder class: the instance is created when Singleton is
     * first loaded, on the first getInstance call, and is shared by all callers.
     */
    private PayBillWriteBackPayApplyValidate(){}

    static class Singleton {
        private static PayBillWriteBackPayApplyValidate INSTANCE = new PayBillWriteBackPayApplyValidate();
    }

    public static PayBillWriteBackPayApplyValidate getInstance(){
        return Singleton.INSTANCE;
    }

    /**
     * Reads three entries by key from the map that handleBillInfo returns and casts them. It
     * always returns null; the outcome is whether an exception was thrown.
     */
    public String execute(List<Map<String, Object>> params){

        // 处理数据
        Map<String, Object> results = handleBillInfo(params);

        // 付款单
        Map<Long, DynamicObject> payBills = (Map<Long, DynamicObject>)results.get("payBills");
        // 付款申请单
        Map<Long, List<DynamicObject>> payApplyBills = (Map<Long, List<DynamicObject>>)results.get("payApplyBills");
        // 付款单下推金额信息
        Map<Long, PayBillAmount> payBillAmountMap = (Map<Long, PayBillAmount>)results.get("payBillAmount");
        // 校验
        validate(payBills, payApplyBills, payBillAmountMap);

        return null;
    }

    private void validate(Map<Long, DynamicObject> payBills,
                          Map<Long, List<DynamicObject>> payApplyBills, Map<Long, PayBillAmount> payBillAmountMap) {

        for (Map.Entry<Long, List<DynamicObject>> payApplyBillMap : payApplyBills.entrySet()) {
            Long payBillId = payApplyBillMap.getKey();
            // A pay bill found here means a saved one being changed. For a fresh push-down there
            // is none, the link map stays empty and every detail is treated as new.
            DynamicObject payBillObject = payBills.get(payBillId);
            Map<Long, Set<Long>> payApplyInfo = new HashMap<>(16);
            boolean isSavedPayBill = false;
            // 判断是不是新增下推的
            if (payBillObject != null) {
                isSavedPayBill = true;
                payApplyInfo = relatePayApplyPayInfo(payBillObject);
            }

            List<DynamicObject> payApplyBillList = payApplyBillMap.getValue();
            for (DynamicObject payApplyBill : payApplyBillList) {
                Long payApplyBillId = payApplyBill.getLong("id");
                String billStatus = payApplyBill.getString("billstatus");
                // 只有已审核付款申请单才能下推付款单
                if (!"C".equals(billStatus)) {
                    String error = ResManager.loadKDString("单据状态为已审核才能下推。", "PayBillWriteBackPayApplyValidate_0",
                            "fi-cas-business", new Object[0]);
                    throw new KDBizException(error);
                }

                // 付款申请单收款金额
                BigDecimal amount = payApplyBill.getBigDecimal("payeeamount");
                // 付款申请单收款金额-明细收款金额
                BigDecimal amountApplyReceive = BigDecimal.ZERO;
                // Both totals must equal the header payeeamount. For example, header 100,
                // application entries 60 + 40 and counted details 70 + 30 pass, while details
                // summing to 90 fail.
                BigDecimal amountReceive = validateAndCount(payApplyBill, isSavedPayBill, payBillAmountMap, payBillId, payApplyInfo);
                DynamicObjectCollection payApplyInfos = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                // Application entries' e_payeeamount are summed on their own, separately from the
                // payment details.
                for (DynamicObject payApply : payApplyInfos) {
                    BigDecimal payeeAmount = payApply.getBigDecimal("e_payeeamount");
                    amountApplyReceive = amountApplyReceive.add(payeeAmount);
                }

                if (amount.compareTo(amountReceive) != 0 || amount.compareTo(amountApplyReceive) != 0) {
                    String error = ResManager.loadKDString("付款明细.收款金额合计不等于申请明细.收款金额合计不等于单头收款金额。", "PayBillWriteBackPayApplyValidate_1",
                            "fi-cas-business", new Object[0]);
                    throw new KDBizException(error);
                }
            }
        }

    }

    private Map<Long, Set<Long>> relatePayApplyPayInfo(DynamicObject payBillObject){

        // Builds a map from source application id to the set of source entry ids from the pay
        // bill's entries. Duplicate links collapse in the set, and an empty entry list gives an
        // empty map.
        DynamicObjectCollection entries = payBillObject.getDynamicObjectCollection("entry");
        Map<Long, Set<Long>> payApplyInfo = new HashMap<>(16);
        if (entries.isEmpty()) {
            return payApplyInfo;
        }

        for (DynamicObject entry : entries) {
            Long payApplyId = entry.getLong("e_sourcebillid");
            Long payApplyEntryId = entry.getLong("e_sourcebillentryid");
            Set<Long> payApplyInfos = payApplyInfo.get(payApplyId);
            if (payApplyInfos == null) {
                payApplyInfos = new HashSet<>(16);
                payApplyInfo.put(payApplyId, payApplyInfos);
            }

            payApplyInfos.add(payApplyEntryId);
        }

        return payApplyInfo;
    }

    /**
     * Returns the sum of the payment details' entry_payeeamount, net of refunds when
     * refundandrepay is set.
     */
    private BigDecimal validateAndCount(DynamicObject payApplyBill, boolean isSavedPayBill,
                                        Map<Long, PayBillAmount> payBillAmountMap, Long payBillId, Map<Long, Set<Long>> payApplyInfo) {

        // 是否分摊到付款批次
        Boolean isPartPayment = payApplyBill.getBoolean("ispartpayment");

        Long payApplyId = payApplyBill.getLong("id");
        DynamicObjectCollection payInfos = payApplyBill.getDynamicObjectCollection("cas_payinfo");
        // These are the ids of this application's details that the saved pay bill already
        // references; the value is null when it references none.
        Set<Long> payInfoIds = payApplyInfo.get(payApplyId);
        BigDecimal amountReceive = BigDecimal.ZERO;

        for (DynamicObject payInfo : payInfos) {
            Long payInfoId = payInfo.getLong("id");
            String payStatus = payInfo.getString("entry_paystatus");
            // A detail counts as existing only when the pay bill is saved and one of its entries
            // points to this detail's id.
            boolean existPayInfo = false;
            if (isSavedPayBill && (payInfoIds != null && payInfoIds.contains(payInfoId))) {
                existPayInfo = true;
            }

            // 校验状态
            validateStatus(payInfo, isPartPayment, isSavedPayBill, payBillAmountMap, existPayInfo);

            // 校验分录状态
            validateEntryStatus(payInfo, payBillAmountMap, payApplyId, payBillId);
            // 校验付款金额
            validatePayAmount(payInfo, payBillAmountMap, payApplyId, payBillId);

            // 校验预付过账金额
            validatePrePostAmount(payInfo, payBillAmountMap, payApplyId, payBillId);

            // 不分摊到付款批次不统计重新排款金额
            if (!isPartPayment && "E".equals(payStatus)) {
                // The checks above run first, so a skipped detail is still validated. Without part
                // payment, a detail in status "E" is left out of the total.
                continue;
            }

            // 金额合计
            BigDecimal payeeAmount = payInfo.getBigDecimal("entry_payeeamount");
            amountReceive = amountReceive.add(payeeAmount);
        }

        // 退款转付款
        if (payApplyBill.getBoolean("refundandrepay")) {
            // Refund amounts are subtracted for details that are not in the cancelled status and
            // have a non-empty refund. For example, details 100 and 50 with a refund of 20 give
            // 130.
            BigDecimal refundAmount = payInfos.stream().filter(e -> !PayStatusEnum.CLANCEL.getValue().equals(e.getString("entry_paystatus")))
                    .filter(e -> EmptyUtil.isNoEmpty(e.getBigDecimal("entry_refundamount")))
                    .map(e -> e.getBigDecimal("entry_refundamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            amountReceive = amountReceive.subtract(refundAmount);
        }

        return amountReceive;
    }

    private void validateEntryStatus(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap, Long payApplyId, Long payBillId) {
        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }

        // Only details covered by the amount map reach here, and a set invalid flag rejects the
        // push-down.
        boolean invalid = payInfo.getBoolean("entry_invalid");
        if (invalid) {
            String error =
                    ResManager.loadKDString("付款明细.拒付需要为否。", "PayBillWriteBackPayApplyValidate_2", "fi-cas-business", new Object[0]);
            throw new KDBizException(error);
        }
    }

    private void validateStatus(DynamicObject payInfo, boolean isPartPayment, boolean isSavedPayBill,
                                Map<Long, PayBillAmount> payBillAmountMap, boolean existPayInfo) {
        // The status is read before the guard, but it is used only for details in the amount map.
        String payStatus = payInfo.getString("entry_paystatus");
        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }

        // 修改场景，在审核单据产生的信息，需要为付款中中才能下推
        if (isSavedPayBill && existPayInfo && !"B".contains(payStatus)) {
            throw new KDBizException(
                    ResManager.loadKDString("付款明细.付款状态不为付款中。", "PayBillWriteBackPayApplyValidate_3", "fi-cas-business", new Object[0]));
        }

        // 只有未付款、已排款、付款中才可以下推
        if (!isSavedPayBill || !existPayInfo) {
            // The allowed set depends on the application: NON_PART_PAYMENT_STATUS without
            // ispartpayment, PART_PAYMENT_STATUS with it.
            if (!isPartPayment && !NON_PART_PAYMENT_STATUS.contains(payStatus)) {
                String error = ResManager.loadKDString("存在付款明细.付款状态不在（未付款/已排款）中。", "PayBillWriteBackPayApplyValidate_4",
                        "fi-cas-business", new Object[0]);
                throw new KDBizException(error);
            }

            // 如果合并付款，只有未付款、已排款、付款中才可以下推
            if (isPartPayment && !PART_PAYMENT_STATUS.contains(payStatus)) {
                String error = ResManager.loadKDString("存在付款明细.付款状态不在“未付款/已排款/付款中”中。", "PayBillWriteBackPayApplyValidate_5",
                        "fi-cas-business", new Object[0]);
                throw new KDBizException(error);
            }
        }
    }

    /**
     * 校验付款金额
     */
    private void validatePayAmount(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap, Long payApplyId,
                                   Long payBillId) {
        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }

        // The sign rule is checked on the raw values and the ordering on absolute values, |payee|
        // >= |locked| >= |paid|. For example, -100, -60, -20 passes, while 100, 120, 0 fails the
        // ordering.
        BigDecimal payeeAmount = payInfo.getBigDecimal("entry_payeeamount").abs();
        BigDecimal lockedAmount = payInfo.getBigDecimal("entry_lockedamount").abs();
        BigDecimal paidAmount =payInfo.getBigDecimal("entry_paidamount").abs();

        BigDecimal originPayeeAmount = payInfo.getBigDecimal("entry_payeeamount");
        BigDecimal originLockedAmount = payInfo.getBigDecimal("entry_lockedamount");
        BigDecimal originPaidAmount = payInfo.getBigDecimal("entry_paidamount");

        boolean isSameOrientation = isSameOrientation(originPayeeAmount, originLockedAmount, originPaidAmount);
        if (!isSameOrientation) {
            String error = ResManager.loadKDString("需要满足：付款明细.收款金额、付款明细.已锁定金额、付款明细.已付款金额绝对值都为正数或负数。", "PayBillWriteBackPayApplyValidate_6",
                    "fi-cas-business", new Object[0]);
            throw new KDBizException(error);
        }

        if (payeeAmount.compareTo(lockedAmount) < 0 || lockedAmount.compareTo(paidAmount) < 0) {
            String error = ResManager.loadKDString(
                    "需要满足：付款明细.收款金额的绝对值大于等于付款明细.已锁定金额绝对值，且已锁定金额绝对值大于等于已付款金额绝对值。",
                    "PayBillWriteBackPayApplyValidate_7", "fi-cas-business", new Object[0]);
            throw new KDBizException(error);
        }
    }

    private void validatePrePostAmount(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap, Long payApplyId,
                                       Long payBillId) {
        Long entryId = payInfo.getLong("id");
        // Fetched before the guard, but used only after it, once the map is known to hold this id.
        PayBillAmount payBillAmount = payBillAmountMap.get(entryId);
        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }

        // 收款金额
        BigDecimal payAmount = payInfo.getBigDecimal("entry_payeeamount");
        BigDecimal lockAmount = payInfo.getBigDecimal("entry_lockedamount");

        BigDecimal postPayAmount = payBillAmount.getPostPayAmount();
        BigDecimal postActAmount = payBillAmount.getPostActAmount();

        // 收款金额和已结算金额为同向
        if (!isSameOrientation(payAmount, postPayAmount)) {
            String error = ResManager.loadKDString("收款金额为正数，只能下推正数；负数只能下推负数。",
                    "PayBillWriteBackPayApplyValidate_8", "fi-cas-business", new Object[0]);
            throw new KDBizException(error);
        }

        // 付款申请单需要付款金额
        BigDecimal prePayAmount = payBillAmount.getPrePayAmount();
        BigDecimal preActAmount = payBillAmount.getPreActAmount();
        // balance is the actual post amount minus the actual pre amount, and ableBalance is what
        // is still unlocked on the detail. When negativeDirection reports payAmount, both are
        // negated so that one >= check compares magnitudes. For example, payee -100, locked -30
        // and balance -50 become 70 >= 50 and pass, while 100, 30 and balance 80 give 70 < 80 and
        // fail.
        BigDecimal balance = postActAmount.subtract(preActAmount);
        // 可付
        BigDecimal ableBalance = payAmount.subtract(lockAmount);
        // 转成负数，用来判断，否则正数大于0返回为true，负数大于值反而为false
        if (negativeDirection(payAmount)) {
            ableBalance = ableBalance.negate();
            balance = balance.negate();
        }

        if (ableBalance.compareTo(balance) < 0) {
            String error = ResManager.loadKDString("可付金额需要大于差额。",
                    "PayBillWriteBackPayApplyValidate_10", "fi-cas-business", new Object[0]);
            throw new KDBizException(error);
        }
    }

    private boolean needValidateEntry(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap) {
        Long payInfoId = payInfo.getLong("id");
        // 只校验本次下推涉及的付款明细
        if (!payBillAmountMap.containsKey(payInfoId)) {
            return false;
        }

        return true;
    }
}
