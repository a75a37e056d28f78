/*
 * Refunds of the cash module: which paid bills a bank transaction detail (money coming back to the
 * paying account) may be the refund of. A payment bill matches when it was paid from the detail's
 * account in its currency, within the days looked back before the detail's business date, to the
 * detail's counterparty account (when the detail names one), is not yet linked to a refund, and
 * paid the detail's amount (or more, when the bank kept a fee); an agent-payment bill matches the
 * same way per entry, by an entry's amount (decoded when the bill keeps its amounts encoded). An
 * org may require a refund source on its details (parameter isrefundsourcecheck).
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class RefundHelper {

    /**
     * 可能被该笔退款流水退回的付款单; differAmt: the bill paid more than came back (the bank kept a
     * fee) instead of the same amount. queryDays: days looked back from the detail's date (blank:
     * no bound).
     */
    public static QFilter buildPayBillFilterByTransBill(DynamicObject transDetail, boolean differAmt, String queryDays) {
        QFilter filter = paidFrom(transDetail, "paydate", queryDays)
                .and("refunddetailid", "=", 0L)
                .and("actpayamt", differAmt ? ">" : "=", transDetail.getBigDecimal("creditamount"));
        String oppAccount = transDetail.getString("oppbanknumber");
        if (EmptyUtil.isNotEmpty(oppAccount)) {
            filter.and("payeebanknum", "=", oppAccount);
        }
        return filter;
    }

    /** 可能被该笔退款流水退回的代发单 (分录未关联退款) */
    public static QFilter buildAgentBillFilterByTransBill(DynamicObject transDetail) {
        return paidFrom(transDetail, "paydate", null).and("entry.refunddetailid", "=", 0L);
    }

    /** 代发单分录行中金额与流水金额相等的行 (rows of id, isencryption, entry.e_amount, entry.e_encryptamount) */
    public static List<DynamicObject> filterAgentAmtByTransDetail(List<DynamicObject> agentRows, DynamicObject transDetail) {
        BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : agentRows) {
            BigDecimal amount = row.getBigDecimal("entry.e_amount");
            if (row.getBoolean("isencryption") && EmptyUtil.isNotEmpty(row.getString("entry.e_encryptamount"))) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
                DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
                entry.set("e_encryptamount", row.getString("entry.e_encryptamount"));
                AgentPayBillHelper.decodeAmount(bill);
                amount = entry.getBigDecimal("e_amount");
            }
            if (amount.compareTo(creditAmount) == 0) {
                out.add(row);
            }
        }
        return out;
    }

    /** 组织是否要求交易明细有退款来源 */
    public static boolean getIsRefundSourceCheck(long orgId) {
        return SystemParameterHelper.getParameterBoolean(orgId, "isrefundsourcecheck");
    }

    /** 已付款、从该账户以该币别付出、付款日期在流水日期前若干天内 */
    private static QFilter paidFrom(DynamicObject transDetail, String payDateField, String queryDays) {
        Date bizDate = transDetail.getDate("bizdate");
        QFilter filter = new QFilter("payeracctbank", "=", DynamicObjectHelper.getPk(transDetail, "accountbank"))
                .and("currency", "=", DynamicObjectHelper.getPk(transDetail, "currency"))
                .and("billstatus", "=", BillStatusEnum.PAY.getValue());
        if (bizDate != null) {
            filter.and(payDateField, "<=", DateUtils.getDataFormat(bizDate, false));
            if (EmptyUtil.isNotEmpty(queryDays) && queryDays.trim().chars().allMatch(Character::isDigit)) {
                filter.and(payDateField, ">=", DateUtils.getDataFormat(DateUtils.getFrontDay(bizDate, Integer.parseInt(queryDays.trim())), true));
            }
        }
        return filter;
    }
}
