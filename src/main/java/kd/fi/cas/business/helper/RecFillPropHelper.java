/*
 * Fills derived fields on receipt bills: amount fields on each entry row and on the header, and
 * the payer's bank, bank account and bank name. fillProp reads an org system parameter to choose a
 * direction: derive e_actamt from e_receivableamt, or derive e_receivableamt from e_actamt. Both
 * directions follow the same steps. They spread the header fee over the rows, with the remainder
 * on the last row. They convert amounts to base currency through QuotationHelper.callToCurrency.
 * They then hand the base-currency rounding gap to the last row whose e_localamt they computed.
 * The bank methods take arrays of bills, batch their lookups into one query per kind of data, and
 * write bank fields only while those fields are empty. Every method changes the passed
 * DynamicObject instances in place and returns nothing.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecFillPropHelper {

    private static Log logger = LogFactory.getLog(RecFillPropHelper.class);

    /**
     * 字段为空时赋值
     */
    public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        // Writes value only when CasHelper.isEmpty reports the current field empty, so any value
        // already on the bill is kept even if it differs from value.
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    /**
     * 根据系统参数计算收款单金额相关字段
     *
     * @param recBill
     */
    public static void fillProp(DynamicObject recBill) {
        // A null bill is ignored without error; any other bill goes through calculateAmt.
        if (recBill != null) {
            calculateAmt(recBill);

        }
    }

    private static void calculateAmt(DynamicObject recBill) {
        DynamicObject org = recBill.getDynamicObject("org");
        // Without an org the system parameter cannot be read, so the bill is left unchanged.
        if (org != null) {
            // The org's cs117 parameter picks the direction: it is compared as a string with
            // RecAmtTypeEnum.RECEIVABLEAMT's value, and every other value leads to the
            // e_actamt-driven calculation.
            int cs = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamt(recBill);
            } else {
                calculateAmtByActamt(recBill);
            }
        }
    }

    /**
     * 以金额(e_receivableamt)为准计算实际收款：
     * e_actamt = e_receivableamt - e_discountamt - e_fee + e_holdpaytax
     *
     * @param recBill
     */
    public static void calculateAmtByRecamt(DynamicObject recBill) {
        // quotation, exchangerate and the base currency's amtprecision are passed to every
        // base-currency conversion in this method.
        String quotation = recBill.getString("quotation"); // 取数规则
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");  // 汇率
        BigDecimal fee = recBill.getBigDecimal("fee");// 单据手续费
        DynamicObject currency = recBill.getDynamicObject("currency"); // 币别
        // Both currencies are required: the fee split rounds to the currency's amtprecision and
        // conversions round to the base currency's, so without either the bill keeps all its
        // values.
        if (currency == null) {
            return;//币别为空不处理
        }
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency"); // 本位币
        if (basecurrency == null) {
            return;//本位币为空不处理
        }
        // 本位币精度
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");

        BigDecimal sumAmt = BigDecimal.ZERO;//实际收款汇总
        //计算手续费的时候使用
        BigDecimal amount = BigDecimal.ZERO;
        // amount is the allocation base for the fee split: the sum over all rows of
        // e_receivableamt minus e_discountamt, e.g. rows 100-0 and 220-20 give 300.
        for (DynamicObject row : entry) {
            BigDecimal subtract = row.getBigDecimal("e_receivableamt").subtract(row.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }

        BigDecimal countFee = BigDecimal.ZERO;
        //分录存在手续费时，fee = 汇总e_fee
        //否则，e_fee = fee按e_receivableamt-e_discountamt分摊
        boolean feeTemp = false;
        // feeTemp turns true as soon as any row has a non-empty e_fee; then entered row fees are
        // used as they stand and summed into the header fee, otherwise the header fee is spread
        // and every row's e_fee is overwritten.
        for (DynamicObject rowInfo : entry) {
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        // Index of the last row whose e_localamt was computed in this call; it stays -1 when every
        // row already had e_localamt, and then no rounding gap is moved.
        int lastRowForReCalculateIndex = -1;
        // When TradingTaxHelper.tradingTaxSwitch is on, each row's e_holdpaytax is added into
        // e_actamt, with an empty value counted as zero.
        boolean needCalTradingTax = TradingTaxHelper.tradingTaxSwitch(recBill);
        // 计算分录字段
        for (int i = 0; i < entry.size(); i++) {
            //关于本位币的处理
            BigDecimal recAmount = entry.get(i).getBigDecimal("e_receivableamt");
            BigDecimal recAmountLocamt = entry.get(i).getBigDecimal("e_receivablelocamt");
            // Base-currency amounts are filled only when empty, so values entered by hand survive
            // repeated runs of this method.
            if (recAmount != null && CasHelper.isEmpty(recAmountLocamt)) { //金额不为空执行
                entry.get(i).set("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, basecurrency.getInt("amtprecision")));
            }
            // 折扣转本位币
            BigDecimal discountAmt = entry.get(i).getBigDecimal("e_discountamt");
            BigDecimal discountAmtLocamt = entry.get(i).getBigDecimal("e_discountlocamt");
            if (discountAmt != null && CasHelper.isEmpty(discountAmtLocamt)) { // 拿原始值执行逻辑
                entry.get(i).set("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, basecurrency.getInt("amtprecision")));
            }

            //计算逻辑
            BigDecimal elocalAmt = entry.get(i).getBigDecimal("e_localamt");//本位币
            // 分录无手续费时，e_fee = fee按e_receivableamt-e_discountamt分摊
            if (recAmount != null && !feeTemp) {
                // Row share before the fee, e.g. e_receivableamt 100 and e_discountamt 0 give 100.
                BigDecimal actAmt = recAmount.subtract(discountAmt);//实际收款
                // 计算时，先将手续费置为0
                entry.get(i).set("e_fee", BigDecimal.ZERO);
                // e_fee = 本行(e_receivableamt-e_discountamt) * fee / 所有行合计，最后一行取余数
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    // Share rounded down to the currency precision: with fee 10, amount 300 and
                    // precision 2, the row worth 100 gets 100*10/300 = 3.333, stored as 3.33.
                    BigDecimal efee = actAmt.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    //e_fee累加不等于fee，则需要调整
                    if (getLastRow(i, entry.getRowCount())) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    entry.get(i).set("e_fee", efee);
                    actAmt = actAmt.subtract(efee);
                }
                //统扣税处理
                if (needCalTradingTax) {
                    // With the switch on and e_holdpaytax 2, the example's first row ends at 100 -
                    // 0 - 3.33 + 2 = 98.67 as e_actamt.
                    BigDecimal holdPayTax = entry.get(i).getBigDecimal("e_holdpaytax");
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;
                    actAmt = actAmt.add(holdPayTax);//实际收款【e_actamt】 = 金额-折扣-fee+统扣税
                }
                // sumAmt collects every row's final e_actamt and becomes the header actrecamt
                // after the loop.
                sumAmt = sumAmt.add(actAmt);
                entry.get(i).set("e_actamt", actAmt);//实际收款
                // e_localamt is converted from the final e_actamt only when empty, and only such
                // rows can receive the rounding-gap adjustment later.
                if (CasHelper.isEmpty(elocalAmt)) {
                    //单据本位币
                    BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                    entry.get(i).set("e_localamt", actLocalAmt);
                    lastRowForReCalculateIndex = i;
                }
            }

            // Entered fees are taken as they stand: a null e_fee on a row subtracts nothing and
            // adds nothing to sumFee.
            if (recAmount != null && feeTemp) {//分录已有手续费时直接使用并汇总
                BigDecimal actAmt = recAmount.subtract(discountAmt);//实际收款
                BigDecimal e_fee = entry.get(i).getBigDecimal("e_fee");
                //实际收款扣除手续费
                if (e_fee != null) {
                    //手续费（实际开销）汇总
                    sumFee = e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                //统扣税处理
                if (needCalTradingTax) {
                    BigDecimal holdPayTax = entry.get(i).getBigDecimal("e_holdpaytax");
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;
                    actAmt = actAmt.add(holdPayTax);//实际收款【e_actamt】 = 金额-折扣-fee+统扣税
                }
                sumAmt = sumAmt.add(actAmt);
                entry.get(i).set("e_actamt", actAmt);//实际收款
                if (CasHelper.isEmpty(elocalAmt)) {
                    //单据本位币
                    BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                    entry.get(i).set("e_localamt", localAmt);
                    lastRowForReCalculateIndex = i;
                }
            }

            // 更新未结算金额、未结算本位币、未锁定金额
            entry.get(i).set("e_unsettledamt", recAmount);
            if (recAmount != null) {
                entry.get(i).set("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round));
            }
            entry.get(i).set("e_unlockamt", recAmount);
        }
        // 计算汇总字段
        recBill.set("actrecamt", sumAmt);//实际收款
        BigDecimal localAmt = recBill.getBigDecimal("localamt");
        // A header localamt already present is kept, and the row values are then made to add up to
        // it through the last recalculated row.
        if (CasHelper.isEmpty(localAmt)) {//为空拿实际收款使用
            recBill.set("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
        }
        // 本位币尾差调整：表头本位币减去其余行本位币之和，赋给最后重算的行
        calcLastRowELocalAmt(recBill.getBigDecimal("localamt"), entry, lastRowForReCalculateIndex);

        // 分录有手续费时，表头手续费取汇总值
        if (feeTemp) {
            // With entered row fees the header fee is replaced by their sum; otherwise the header
            // fee stays, as the source of the split.
            recBill.set("fee", sumFee);
        }
    }


    /**
     * 以实际收款(e_actamt)为准反算金额：
     * e_receivableamt = e_actamt + e_discountamt + e_fee - e_holdpaytax
     *
     * @param recBill
     */
    public static void calculateAmtByActamt(DynamicObject recBill) {
        String quotation = recBill.getString("quotation"); // 取数规则
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");  // 汇率
        BigDecimal fee = recBill.getBigDecimal("fee");// 单据手续费
        boolean needCalTradingTax = TradingTaxHelper.tradingTaxSwitch(recBill);

        // A missing rate counts as 1 and a missing header fee as 0, so the split and the
        // conversions below never get null for them.
        exchangeRate = exchangeRate == null ? BigDecimal.ONE : exchangeRate;
        fee = fee == null ? BigDecimal.ZERO : fee;
        DynamicObject currency = recBill.getDynamicObject("currency"); // 币别
        if (currency == null) {
            return;//币别为空不处理
        }
        DynamicObject basecurrency = recBill.getDynamicObject("basecurrency"); // 本位币
        if (basecurrency == null) {
            return;//本位币为空不处理
        }

        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision"); //金额精度,用于本位币转换
        }
        // 汇总手续费（e_fee）
        BigDecimal sumFee = BigDecimal.ZERO;

        int lastRowForReCalculateIndex = -1;
        // 汇总实际收款（e_actamt）从分录汇总
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;

        DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");

        // Same feeTemp rule as the other direction: any row with e_fee switches to entered fees
        // summed into the header fee.
        boolean feeTemp = false;
        for (DynamicObject rowInfo : entry) {
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        // Here the allocation base is e_actamt plus e_discountamt over all rows, e.g. 90+10 and
        // 190+10 give 300.
        for (DynamicObject row : entry) {
            BigDecimal actAndDisc = row.getBigDecimal("e_actamt").add(row.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }

        BigDecimal countFee = BigDecimal.ZERO;

        //计算每一行的数据
        for (int i = 0; i < entry.size(); i++) {

            BigDecimal actAmount = entry.get(i).getBigDecimal("e_actamt");//实际收款
            BigDecimal actAmountLocamt = entry.get(i).getBigDecimal("e_localamt");//实际收款【本位币】
            // In this direction e_localamt depends only on the entered e_actamt, so it is
            // converted at the start of the row, and the row is marked for the rounding-gap
            // adjustment.
            if (EmptyUtil.isNoEmpty(actAmount) && EmptyUtil.isEmpty(actAmountLocamt)) {  //实际收款不为空本位币为空执行
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                entry.get(i).set("e_localamt", localAmt);
                lastRowForReCalculateIndex = i;
            }

            BigDecimal discountAmt = entry.get(i).getBigDecimal("e_discountamt");//折扣
            BigDecimal discountAmtLocamt = entry.get(i).getBigDecimal("e_discountlocamt");//折扣本位币
            BigDecimal recAmountLocamt = entry.get(i).getBigDecimal("e_receivablelocamt");//金额本位币
            //折扣不为空且折扣本位币为空时，折扣转本位币
            if (discountAmt != null && CasHelper.isEmpty(discountAmtLocamt)) { // 拿原始值执行逻辑
                entry.get(i).set("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, basecurrency.getInt("amtprecision")));
            }

            // Provisional values: when e_actamt is present the branches below replace them with
            // the derived e_receivableamt, so only a row without e_actamt keeps null in them.
            entry.get(i).set("e_unsettledamt", actAmount);
            entry.get(i).set("e_unlockamt", actAmount);

            if (actAmount != null && !feeTemp) {//分录无手续费时，e_fee = fee按e_actamt+e_discountamt分摊
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // 计算时，先将手续费置为0
                entry.get(i).set("e_fee", BigDecimal.ZERO);
                // e_fee = 本行(e_actamt+e_discountamt) * fee / 所有行合计，最后一行取余数
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    // Same rounded-down share and last-row remainder as the other direction, but
                    // the fee is added back: e_actamt 90, discount 10 and a share of 3.33 give
                    // 103.33.
                    BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
                    //e_fee累加不等于fee，则需要调整
                    if (getLastRow(i, entry.getRowCount())) {
                        efee = fee.subtract(countFee);
                    }
                    countFee = countFee.add(efee);
                    entry.get(i).set("e_fee", efee);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                }
                //统扣税处理
                if (needCalTradingTax) {
                    BigDecimal holdPayTax = entry.get(i).getBigDecimal("e_holdpaytax");
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;
                    // With the switch on and e_holdpaytax 2, the example's e_receivableamt becomes
                    // 103.33 - 2 = 101.33.
                    actAmtAndDisc = actAmtAndDisc.subtract(holdPayTax);//金额 = 实际收款+折扣+fee-统扣税
                }
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, basecurrency.getInt("amtprecision"));
                entry.get(i).set("e_receivableamt", actAmtAndDisc);//金额
                // Only an empty e_receivablelocamt, as read before this row changed, is filled
                // from the new e_receivableamt; a value already on the row is kept.
                if (CasHelper.isEmpty(recAmountLocamt)) {//金额本位币不为空则不赋值 例如 手动录入了
                    entry.get(i).set("e_receivablelocamt", actLocalAmt);
                }
                // 更新未结算金额、未结算本位币、未锁定金额
                entry.get(i).set("e_unsettledamt", actAmtAndDisc);
                // Unsettled base-currency amount is always recomputed from the derived
                // e_receivableamt, unlike e_receivablelocamt, which may keep an entered value.
                entry.get(i).set("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round));
                entry.get(i).set("e_unlockamt", actAmtAndDisc);
            }
            // Entered fees are added as they stand and summed for the header; a null e_fee adds
            // nothing.
            if (actAmount != null && feeTemp) {//分录已有手续费时直接使用并汇总
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                //将e_fee累加到e_receivableamt之中
                BigDecimal e_fee = entry.get(i).getBigDecimal("e_fee");
                if (e_fee != null) {
                    //手续费（实际开销）汇总
                    sumFee = e_fee.add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                //统扣税处理
                if (needCalTradingTax) {
                    BigDecimal holdPayTax = entry.get(i).getBigDecimal("e_holdpaytax");
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;
                    actAmtAndDisc = actAmtAndDisc.subtract(holdPayTax);//金额 = 实际收款+折扣+fee-统扣税
                }
                entry.get(i).set("e_receivableamt", actAmtAndDisc);//金额
                if (CasHelper.isEmpty(recAmountLocamt)) { //金额本位币已录入时不覆盖
                    entry.get(i).set("e_receivablelocamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round));
                }
                // 更新未结算金额、未结算本位币、未锁定金额
                entry.get(i).set("e_unsettledamt", actAmtAndDisc);
                entry.get(i).set("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round));
                entry.get(i).set("e_unlockamt", actAmtAndDisc);
            }

            //累加实际收款汇总
            if (actAmount != null) {
                // actrecamt sums the entered e_actamt values, not the derived e_receivableamt;
                // rows without e_actamt are skipped.
                sumAmt = sumAmt.add(actAmount);
            }
        }

        recBill.set("actrecamt", sumAmt);// 实际收款=汇总实际收款
        //实际收款本位币已有值时以该值为准，否则根据汇总实际收款转换
        BigDecimal localAmt = recBill.getBigDecimal("localamt");
        // Same as the other direction: an existing header localamt wins, and the rows are adjusted
        // to it below.
        if (CasHelper.isEmpty(localAmt)) {//为空拿实际收款使用
            recBill.set("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
        }
        // 本位币尾差调整：表头本位币减去其余行本位币之和，赋给最后重算的行
        calcLastRowELocalAmt(recBill.getBigDecimal("localamt"), entry, lastRowForReCalculateIndex);
        //分录有手续费时，按分录e_fee累加得到汇总手续费，反写表头手续费
        if (feeTemp) {
            recBill.set("fee", sumFee);
        }
    }

    /**
     * headLocalAmt - 除去最后重算行之外其余行的本位币之和，赋给最后重算行
     *
     * @param headLocalAmt             表头总的e_localamt
     * @param entry
     * @param lastRowForReCalculateIndex 为-1或者单行时，跳过不需要处理
     */
    public static void calcLastRowELocalAmt(BigDecimal headLocalAmt, DynamicObjectCollection entry, int lastRowForReCalculateIndex) {
        // Nothing to distribute without a header total or without rows.
        if (headLocalAmt == null || entry == null) {
            return;
        }
        // Example: header 100.00, three rows converted to 33.33 each, last recalculated index 2:
        // the other rows sum to 66.66, so row 2 becomes 33.34. Rows whose e_localamt was entered
        // by hand count in that sum unchanged, so the whole gap lands on the chosen row.
        if (entry.size() <= 1 || lastRowForReCalculateIndex == -1) { //只计算多行的e_localamt
            return;
        }
        // 获取除最后重算行之外的本位币金额汇总
        BigDecimal sumNotLastRow = entry.stream().filter(dynamicObject -> entry.indexOf(dynamicObject) != lastRowForReCalculateIndex)
                .map(dynamicObject -> dynamicObject.getBigDecimal("e_localamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //最后重算行取差额
        entry.get(lastRowForReCalculateIndex).set("e_localamt", headLocalAmt.subtract(sumNotLastRow));
    }

    /**
     * Returns TRUE for the last index and for any index past it, FALSE otherwise; with 3 rows,
     * only row 2 counts as last.
     */
    public static Boolean getLastRow(int row, int entryRowCount) {
        if (row < entryRowCount - 1) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 补全付款银行信息：
     * 付款银行为空而付款银行名称不为空时，按名称匹配唯一的银行赋值付款银行；
     * 付款银行不为空而付款银行名称为空时，按付款银行补全付款银行名称。
     *
     * @param recBills
     */
    public static void fillPayerBankData(DynamicObject[] recBills) {
        //付款银行为空且付款银行名称不为空的单据
        Set<String> payerBankNameSet = Arrays.stream(recBills)
                .filter(d -> EmptyUtil.isEmpty(d.getDynamicObject("f7_payerbank")))
                .filter(d -> EmptyUtil.isNoEmpty(d.getString("payerbankname")))
                .map(d -> d.getString("payerbankname"))
                .collect(Collectors.toSet());
        // Name lookup considers only enabled, audited bd_bebank records; all names are resolved in
        // one load.
        if (EmptyUtil.isNoEmpty(payerBankNameSet)) {
            QFilter qFilter = new QFilter("name", "in", payerBankNameSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            final QFilter[] qFilters = new QFilter[]{qFilter};
            DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank", "id,name,number,union_number,country,provincetxt,citytxt", qFilters);
            // Banks are grouped by exact name so the test below can count how many banks share the
            // bill's name.
            final Map<String, List<DynamicObject>> bankNameGroupMap = Arrays.stream(bankList).collect(Collectors.groupingBy(bank -> bank.getString("name")));
            Arrays.stream(recBills)
                    .filter(d -> EmptyUtil.isEmpty(d.getDynamicObject("f7_payerbank")))
                    .filter(d -> EmptyUtil.isNoEmpty(d.getString("payerbankname")))
                    .forEach(d -> {
                        //如果name找到对应的且只有一行则取第一行记录赋值银行
                        final List<DynamicObject> bankDyList = bankNameGroupMap != null ? bankNameGroupMap.get(d.getString("payerbankname")) : null;
                        // Exactly one match is required: a name shared by several such banks, or
                        // by none, leaves f7_payerbank empty.
                        if (bankDyList != null && bankDyList.size() == 1) {
                            d.set("f7_payerbank", bankDyList.get(0));
                        }
                    });
        }
        //付款银行不为空且付款银行名称为空的单据补全银行名称
        Set<Object> payerBankIdSet = Arrays.stream(recBills)
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("f7_payerbank")))
                .filter(d -> EmptyUtil.isEmpty(d.getString("payerbankname")))
                .map(d -> d.getDynamicObject("f7_payerbank").getPkValue())
                .collect(Collectors.toSet());
        // Second pass for bills that have a bank but no name; bills filled in the first pass
        // already had a name, so they are not included.
        if (EmptyUtil.isNoEmpty(payerBankIdSet)) {
            QFilter qFilter = new QFilter("id", "in", payerBankIdSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            final QFilter[] qFilters = new QFilter[]{qFilter};
            DynamicObjectCollection bankList = QueryServiceHelper.query("bd_bebank", "id,name", qFilters);
            // Keyed by id so each bill's bank reference finds its row; a bank that is disabled or
            // not audited is absent, and that bill keeps its empty name.
            final Map<Long, DynamicObject> idAndBankMap = bankList.stream().collect(Collectors.toMap(b -> b.getLong("id"), Function.identity()));
            Arrays.stream(recBills)
                    .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("f7_payerbank")))
                    .filter(d -> EmptyUtil.isEmpty(d.getString("payerbankname")))
                    .forEach(d -> {
                        final DynamicObject bank = idAndBankMap.get(d.getDynamicObject("f7_payerbank").getLong("id"));
                        if (EmptyUtil.isNoEmpty(bank)) {
                            d.set("payerbankname", bank.getString("name"));
                        }
                    });
        }

    }

    /**
     * 按付款账号补全付款账户及付款银行
     *
     * @param recBills
     */
    public static void fillPayerBankByAcct(DynamicObject[] recBills) {
        //付款单位和付款账号都不为空才处理
        List<DynamicObject> needProcessList = Arrays.stream(recBills)
                .filter(bill -> EmptyUtil.isNoEmpty(bill.get("payer")) && EmptyUtil.isNoEmpty(bill.getString("payeracctbanknum")))
                .collect(Collectors.toList());
        // Only bills with both a payer and a payer account number take part; when there are none,
        // no query is run.
        if (needProcessList.isEmpty()) {
            return;
        }

        // 按付款单位类型分组
        Map<String, List<DynamicObject>> typeGroupMap = needProcessList.stream()
                .filter(d -> EmptyUtil.isNoEmpty(d.getString("payertype")))
                .collect(Collectors.groupingBy(d -> d.getString("payertype")));

        // 1、付款单位是内部单位、供应商、客户
        List<DynamicObject> accBankBills = new ArrayList<>();
        // Bills without payertype are dropped by the grouping, and payer types other than the four
        // handled here are not touched.
        accBankBills.addAll(typeGroupMap.getOrDefault(AsstActTypeEnum.COMPANY.getValue(), Collections.emptyList()));
        accBankBills.addAll(typeGroupMap.getOrDefault(AsstActTypeEnum.SUPPLIER.getValue(), Collections.emptyList()));
        accBankBills.addAll(typeGroupMap.getOrDefault(AsstActTypeEnum.CUSTOMER.getValue(), Collections.emptyList()));
        // Internal units, suppliers and customers share one routine, which picks per bill between
        // permission-checked bank accounts and the payer's own bank rows.
        fillPayerBankByAccountBank(accBankBills);

        // 2、付款单位是个人（从收款人信息带出付款银行和付款银行名称）
        fillPayerBankForEmployee(typeGroupMap.getOrDefault(AsstActTypeEnum.EMPLOYEE.getValue(), Collections.emptyList()));
    }

    // 按银行账户或付款单位银行分录带出
    private static void fillPayerBankByAccountBank(List<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return;
        }

        // 收集所有涉及组织
        Set<Long> orgIds = bills.stream()
                .filter(bill -> EmptyUtil.isNoEmpty(bill.getDynamicObject("org")))
                .map(bill -> bill.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());

        Map<String, Object> internalAccSourceMap = Collections.emptyMap();
        if (!orgIds.isEmpty()) {
            // internalaccsource is read for all involved orgs in one call; the result is keyed by
            // org id as a string.
            internalAccSourceMap = SystemParameterHelper.getSystemParamsByOrgIds("0efa1992000000ac", new ArrayList<>(orgIds), "internalaccsource");
        }
        // 步骤1：预获取所有付款单位信息
        Map<String, Map<Object, DynamicObject>> typeToPayerDataMap = new HashMap<>();
        Map<String, Set<Object>> typeToPayerIds = new HashMap<>();

        // 收集所有付款单位ID，跳过内部单位
        for (DynamicObject bill : bills) {
            String payerType = bill.getString("payertype");
            if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                // Internal-unit payers need no load, because their payer id itself is used as the
                // org for the permission check.
                continue; // 内部单位直接跳过
            }
            Object payerId = bill.get("payer");
            if (EmptyUtil.isNoEmpty(payerId)) {
                // Ids are grouped per payertype because the type value is used as the entity to
                // load from below.
                typeToPayerIds.computeIfAbsent(payerType, k -> new HashSet<>()).add(payerId);
            }
        }

        // 批量查询非内部单位的付款单位信息
        for (Map.Entry<String, Set<Object>> entry : typeToPayerIds.entrySet()) {
            // One cached load per payer type fetches the internal company and the payer's bank
            // rows needed in steps 2 and 5.
            Map<Object, DynamicObject> payerDataMap = BusinessDataServiceHelper.loadFromCache(
                    entry.getKey(),
                    // 内部公司及银行分录
                    "id,internal_company,entry_bank.bankaccount,entry_bank.bank",
                    new QFilter[]{new QFilter("id", "in", entry.getValue())}
            );
            if (EmptyUtil.isNoEmpty(payerDataMap)) {
                typeToPayerDataMap.put(entry.getKey(), payerDataMap);
            }
        }

        // 步骤2：预计算单据对应的checkOrg（内部单位取付款单位，否则按参数取付款单位对应的内部公司）
        Map<DynamicObject, Long> billToCheckOrgMap = new HashMap<>();
        List<DynamicObject> externalBills = new ArrayList<>(); // 需要查询entry_bank的单据

        for (DynamicObject bill : bills) {
            String payerType = bill.getString("payertype");
            if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                // 内部单位：checkOrg直接为payer ID
                long payerId = bill.getLong("payer");
                billToCheckOrgMap.put(bill, payerId);
                continue;
            }

            // 非内部单位处理
            Object payerId = bill.get("payer");
            DynamicObject org = bill.getDynamicObject("org");
            boolean isInternalAccSource = false;

            // internalaccsource为1或3才取付款单位对应的内部公司
            if (EmptyUtil.isNoEmpty(org)) {
                Object paramValue = internalAccSourceMap.get(String.valueOf(org.getLong("id")));
                // A missing parameter value counts as "2"; only "1" and "3" let a supplier or
                // customer be checked through its internal company.
                String paramStr = paramValue != null ? paramValue.toString() : "2";
                isInternalAccSource = "1".equals(paramStr) || "3".equals(paramStr);
            }

            Map<Object, DynamicObject> payerDataMap = typeToPayerDataMap.get(payerType);
            DynamicObject payerData = EmptyUtil.isNoEmpty(payerDataMap) ? payerDataMap.get(payerId) : null;
            DynamicObject internalCompany = EmptyUtil.isNoEmpty(payerData) ? payerData.getDynamicObject("internal_company") : null;

            // Each bill takes exactly one path: billToCheckOrgMap for the permission-checked
            // lookup in bd_accountbanks, or externalBills for matching the payer's own bank rows.
            if (isInternalAccSource && EmptyUtil.isNoEmpty(internalCompany)) {
                // internalaccsource为1/3时，checkOrg=内部公司
                billToCheckOrgMap.put(bill, internalCompany.getLong("id"));
            } else { // 否则从付款单位的银行分录匹配
                externalBills.add(bill);
            }
        }

        // 步骤3：基于预计算的checkOrg批量查询银行账户权限
        if (!billToCheckOrgMap.isEmpty()) {
            // 收集所有银行账号（去重）
            Set<String> accBankNums = billToCheckOrgMap.keySet().stream()
                    .map(d -> d.getString("payeracctbanknum"))
                    .collect(Collectors.toSet());

            // 批量查询银行账户
            QFilter numFilter = new QFilter("bankaccountnumber", "in", accBankNums);
            // Only accounts in the listed states are candidates; one query covers the account
            // numbers of every bill in the map.
            QFilter statusFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze", "closing", "changing"});
            Map<Object, DynamicObject> bankAccountMap = BusinessDataServiceHelper.loadFromCache(
                    "bd_accountbanks",
                    "id,bankaccountnumber,bank,bank.bebank",
                    new QFilter[]{numFilter, statusFilter}
            );

            if (bankAccountMap != null && !bankAccountMap.isEmpty()) {
                // 按银行账号分组
                Map<String, List<DynamicObject>> numToAccountsMap = bankAccountMap.values().stream()
                        .collect(Collectors.groupingBy(acc -> acc.getString("bankaccountnumber")));

                Set<Long> allAccountIds = bankAccountMap.values().stream().map(acc -> acc.getLong("id")).collect(Collectors.toSet());
                // Permissions are fetched once for all candidate accounts; a null or empty result
                // becomes an empty map, so each later lookup finds no org.
                Map<Long, Set<Long>> accountAuthorityMap = AccountBankHelper.getUserAuthorityOrgsByAccIds(allAccountIds);
                if (EmptyUtil.isEmpty(accountAuthorityMap)) {
                    accountAuthorityMap = Collections.emptyMap();
                }

                // 步骤4：为单据补充银行信息
                for (Map.Entry<DynamicObject, Long> entry : billToCheckOrgMap.entrySet()) {
                    DynamicObject bill = entry.getKey();
                    long checkOrgId = entry.getValue();


                    // 获取该单据对应的所有候选账户（通过银行号快速过滤）
                    List<DynamicObject> matchedAccounts = numToAccountsMap.get(bill.getString("payeracctbanknum"));
                    // No account has that number: the bill is not passed on to the entry_bank
                    // path, so its bank fields stay as they were.
                    if (EmptyUtil.isEmpty(matchedAccounts)) {
                        continue;
                    }

                    for (DynamicObject account : matchedAccounts) {
                        // 检查权限（只关注checkOrg权限）
                        Set<Long> authorityOrgs = accountAuthorityMap.get(account.getLong("id"));
                        // The first account, in grouping order, whose permitted orgs include the
                        // checkOrg is used; later matches are ignored.
                        if (EmptyUtil.isNoEmpty(authorityOrgs) && authorityOrgs.contains(checkOrgId)) { // 校验账号是否有权限操作
                            bill.set("payeracctbank", account.getLong("id"));
                            bill.set("payeraccformid", "bd_accountbanks");

                            // 设置银行信息（如果尚未填充）
                            DynamicObject bank = account.getDynamicObject("bank");
                            // Bank fields are written only when both f7_payerbank and
                            // payerbankname are empty, so a partly entered bank is kept; the name
                            // becomes null when the account's bank has no bebank.
                            if (EmptyUtil.isNoEmpty(bank)
                                    && EmptyUtil.isEmpty(bill.getDynamicObject("f7_payerbank"))
                                    && EmptyUtil.isEmpty(bill.getString("payerbankname"))) {
                                bill.set("f7_payerbank", bank.getDynamicObject("bebank"));
                                bill.set("payerbankname", EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))
                                        ? bank.getDynamicObject("bebank").getString("name") : null);
                            }
                            break; // 找到有权限的账户即可
                        }
                    }
                }
            }
        }

        // 步骤5：非内部单位且需查询entry_bank的处理
        if (!externalBills.isEmpty()) {
            for (DynamicObject bill : externalBills) {
                String payerType = bill.getString("payertype");
                Object payerId = bill.get("payer");
                // 从预加载的数据中获取付款单位
                Map<Object, DynamicObject> payerDataMap = typeToPayerDataMap.get(payerType);
                DynamicObject payerData = EmptyUtil.isNoEmpty(payerDataMap) ? payerDataMap.get(payerId) : null;
                // Payers missing from the preloaded data, for example because no record was found
                // by id, are skipped.
                if (payerData == null) {
                    continue;
                }

                // 查询entry_bank（仅当银行字段为空时）
                if (EmptyUtil.isEmpty(bill.getDynamicObject("f7_payerbank")) && EmptyUtil.isEmpty(bill.getString("payerbankname"))) {
                    // 从付款单位的银行分录中匹配账号
                    String acctBankNum = bill.getString("payeracctbanknum");
                    for (DynamicObject entryBank : payerData.getDynamicObjectCollection("entry_bank")) {
                        // Exact string match on the account number; the first matching bank row
                        // ends the search even when its bank is empty, and payeracctbank is not
                        // set on this path.
                        if (acctBankNum.equals(entryBank.getString("bankaccount"))) {
                            DynamicObject bank = entryBank.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank)) {
                                bill.set("f7_payerbank", bank);
                                bill.set("payerbankname", bank.getString("name"));
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    // 按个人的收款人信息带出
    private static void fillPayerBankForEmployee(List<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return;
        }

        // 批量查询个人银行信息
        Set<Long> payerIds = bills.stream().map(d -> d.getLong("payer")).collect(Collectors.toSet());
        // Loads the er_payeer records of all payers in one query, limited to status "C".
        QFilter filter = new QFilter("payer", "in", payerIds).and("status", "=", "C");
        Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache(
                "er_payeer",
                "id,payer,payeraccount,payerbank",
                new QFilter[]{filter}
        );

        if (EmptyUtil.isEmpty(payeerMap)) {
            return;
        }

        // 按payer+account分组
        Map<String, List<DynamicObject>> payeerGroupMap = new HashMap<>();
        for (DynamicObject payeer : payeerMap.values()) {
            // The key joins payer id and account, e.g. payer 1001 with account 6222 gives
            // 1001_6222, the same form as the key built from each bill below.
            String key = payeer.getDynamicObject("payer").getLong("id") + "_" + payeer.getString("payeraccount");
            payeerGroupMap.computeIfAbsent(key, k -> new ArrayList<>()).add(payeer);
        }

        // 为单据赋值
        for (DynamicObject bill : bills) {
            long payerId = bill.getLong("payer");
            String acctBankNum = bill.getString("payeracctbanknum");
            List<DynamicObject> matchList = payeerGroupMap.get(payerId + "_" + acctBankNum);

            // Only a unique record is used; several records for the same payer and account leave
            // the bill unchanged.
            if (matchList != null && matchList.size() == 1) {
                DynamicObject payeerDy = matchList.get(0);
                bill.set("payeracctbank", payeerDy.getLong("id"));
                bill.set("payeraccformid", "er_payeer");
                DynamicObject bank = payeerDy.getDynamicObject("payerbank");
                // As for the other payer types, the bank and its name are filled only when both
                // bank fields on the bill are still empty.
                if (EmptyUtil.isNoEmpty(bank)
                        && EmptyUtil.isEmpty(bill.getDynamicObject("f7_payerbank"))
                        && EmptyUtil.isEmpty(bill.getString("payerbankname"))) {
                    bill.set("f7_payerbank", bank);
                    bill.set("payerbankname", bank.getString("name"));
                }
            }
        }
    }

}
