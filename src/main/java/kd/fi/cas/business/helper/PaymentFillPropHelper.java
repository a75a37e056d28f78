/*
 * Fills and recalculates derived fields on payment bills held as DynamicObject instances. Most
 * fields are filled only when still empty, so values the user already entered survive. fillProp is
 * the main path: it completes payee data, reloads currency and settlement-type references, and
 * picks a payer bank account. It then fills exchange-rate data, payment channel,
 * different-currency data and finally amounts, in that order, because each later step reads fields
 * the earlier steps wrote. The calculateAmt overloads convert entry amounts to base currency,
 * total them on the header, then derive the different-currency amount, its local value and the
 * exchange loss. The other public methods are standalone helpers for payee account lookup,
 * cross-border trade codes and amounts, default province and city, and applying matched payment
 * results with a book-date update.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.payment.MatchDetailAmount;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class PaymentFillPropHelper {

    /**
     * Receives the exception that is caught and swallowed when the default exchange-rate table
     * lookup fails.
     */
    private static Log logger = LogFactory.getLog(PaymentFillPropHelper.class);

    /**
     * Fills a payment bill in place. Payee data is filled first, even for a bill without org;
     * everything else requires an org. When isFromSche is true, payerbank always follows the
     * chosen payer account; otherwise payerbank is only filled when empty.
     */
    @SdkDeprecated
    public static void fillProp(DynamicObject paymentBill, boolean isFromSche) {

        // 获取供应商、客户信息
        supplePayeeInfo(paymentBill);

        DynamicObject org = paymentBill.getDynamicObject("org");
        if (org != null) {
            long orgId = org.getLong("id");
            // 填充基本货币
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            // When OrgHelper returns null the bill keeps its old basecurrency, but the local
            // variable stays null, so the base-currency exchange-rate lookup below is skipped.
            if (baseCurrency != null) {
                paymentBill.set("basecurrency", baseCurrency);
            }

            DynamicObject currency = paymentBill.getDynamicObject("currency");
            if (currency != null) {
                // Each reference is reloaded from cache by primary key so later steps can read
                // properties a bare reference may lack. When the reload is empty the bill keeps
                // the original reference, but the local variable still takes the reloaded result.
                currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), "bd_currency");
                if (CasHelper.isNotEmpty(currency)) {
                    paymentBill.set("currency", currency);
                }
            }

            DynamicObject dpCurrency = paymentBill.getDynamicObject("dpcurrency");
            if (dpCurrency != null) {
                // dpcurrency is reloaded too, because calculateDpAmt reads its amtprecision.
                dpCurrency = BusinessDataServiceHelper.loadSingleFromCache(dpCurrency.getPkValue(), "bd_currency");
                if (CasHelper.isNotEmpty(dpCurrency)) {
                    paymentBill.set("dpcurrency", dpCurrency);
                }
            }

            DynamicObject settletype = paymentBill.getDynamicObject("settletype");
            if (settletype != null) {
                settletype = BusinessDataServiceHelper.loadSingleFromCache(settletype.getPkValue(), "bd_settlementtype");
                if (CasHelper.isNotEmpty(settletype)) {
                    paymentBill.set("settletype", settletype);
                }
            }

            // 填充默认付款银行
            DynamicObject payerAcctBank = paymentBill.getDynamicObject("payeracctbank");
            // An account already on the bill is only checked, not replaced. If the settlement type
            // is virtual and the account fails the virtual-account check, both payeracctbank and
            // payerbank are cleared.
            if (payerAcctBank != null) {
                payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(), "bd_accountbanks", "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual,iselecpayment");
                if (BaseDataHelper.isSettleTypeVirtual(settletype) && !VisibleVirtualAcctHelper.checkVirtualAcct(payerAcctBank)) {
                    payerAcctBank = null;
                    paymentBill.set("payeracctbank", payerAcctBank);
                    paymentBill.set("payerbank", payerAcctBank);
                }
            } else if (settletype == null || !SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                // 如果付款账户为空且结算方式不是现金，则关联默认企业银行账户
                QFilter filter = new QFilter("company", "=", org.getPkValue());
                // Candidates must belong to the bill's org, be flagged as default payer accounts
                // and have normal status.
                QFilter recFilter = new QFilter("isdefaultpay", "=", "1");
                QFilter statusFilter = new QFilter("acctstatus", "=", "normal");

                // The currency filter stays null when the bill currency is empty.
                QFilter currFilter = null;
                if (CasHelper.isNotEmpty(currency)) {
                    // 账号币别==单据币别
                    currFilter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
                }

                DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
                    "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual,iselecpayment,settlementtype.fbasedataid",
                    new QFilter[]{filter, recFilter, statusFilter, currFilter});
                // Only the first returned account is considered. It is taken when its virtual flag
                // agrees with the settlement type, and a non-virtual account must also list that
                // settlement type. If it fails, no other candidate is tried and payerAcctBank
                // stays null.
                if (accountBanks != null && accountBanks.length > 0) {
                    DynamicObject defaultAccount = accountBanks[0];
                    if ((BaseDataHelper.isSettleTypeVirtual(settletype) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultAccount))
                        || (!BaseDataHelper.isSettleTypeVirtual(settletype) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultAccount)
                        && AccountBankHelper.inSettleType(defaultAccount, settletype))) {
                        payerAcctBank = defaultAccount;
                    }
                }

            }
            // payerAcctBank is now either the checked existing account or the default found above.
            // openorg is filled only when empty and is then copied to entry rows that lack a
            // settlement org.
            if (payerAcctBank != null) {
                paymentBill.set("payeracctbank", payerAcctBank);
                if (isFromSche) {
                    paymentBill.set("payerbank", payerAcctBank.getDynamicObject("bank"));
                }else {
                    setValueIfAbsent(paymentBill, "payerbank", payerAcctBank.getDynamicObject("bank"));
                }
                setValueIfAbsent(paymentBill, "openorg", payerAcctBank.getDynamicObject("openorg"));
                setSettleorg(paymentBill);//设置行上的结算组织
            }

            // Must run after payerbank is set, since the pay country is read from it.
            setPayCountryValue(paymentBill);

            // The table defaults from the org only when empty, and the date defaults to today.
            // Both must be in place before the rate lookup below and before setDiffPayInfo copies
            // them.
            if (CasHelper.isEmpty(paymentBill.getDynamicObject("exratetable"))) {
                setDefaultExratetable(paymentBill, orgId);
            }

            setValueIfAbsent(paymentBill, "exratedate", DateUtils.getCurrentDate());
            // 获取汇率
            BigDecimal exchangeRate = paymentBill.getBigDecimal("exchangerate");
            // A rate of exactly 1 is treated like an empty one and recomputed, while any other
            // entered rate is kept. Example: same payment and base currency gives 1. Different
            // currencies with a table take the map's exchangeRate, or 1 if that key is absent.
            // Without a table the rate stays 1.
            if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
                exchangeRate = BigDecimal.ONE;
                if (currency != null && baseCurrency != null) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = paymentBill.getDate("exratedate");
                        DynamicObject exrateTable = paymentBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            Map<String, Object> exchangeRateByRules =
                                BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTable.getLong("id"), exrateDate);
                            exchangeRate = (BigDecimal) exchangeRateByRules.getOrDefault("exchangeRate", BigDecimal.ONE);
                        }
                    }
                }
                if (CasHelper.isNotEmpty(exchangeRate)) {
                    paymentBill.set("exchangerate", exchangeRate);
                }
            }

            // The channel is defaulted only when empty, from the payer account chosen above. A
            // null account yields counter.
            if (CasHelper.isEmpty(paymentBill.getString("paymentchannel"))) {
                //初始化支付渠道
                setPaymentChannelValue(paymentBill, payerAcctBank);
            }

            // 设置异币种支付信息
            setDiffPayInfo(paymentBill, orgId);

            // 计算金额
            calculateAmt(paymentBill, true);

            // By this point calculateAmt has run with isSave true, so every row's unsettled and
            // unlocked amounts were reset to its payable amount. Fund flow item defaults then come
            // from the payment type record and go only to rows lacking one.
            DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
            if (paymentType != null) {
                paymentType = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(), "cas_paymentbilltype", "id,fundflowitem");
                // 设置默认资金流量项目
                fillFundflowItem(paymentBill, paymentType.getDynamicObject("fundflowitem"));
            }
        }
    }

    /**
     * 初始化支付渠道
     *
     * @param targetBill
     * @param payerAcctBank
     */
    public static void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
        // No account, or one with neither bank interface nor online bank, gives counter. A bank
        // interface gives BEI, which wins even when online bank is also set. Online bank alone
        // gives online bank. The channel is always written, overwriting any existing value.
        String defChannel = "";
        if (payerAcctBank == null || (payerAcctBank != null && !payerAcctBank.getBoolean("issetbankinterface") && !payerAcctBank.getBoolean("isopenbank"))) {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        } else if (payerAcctBank.getBoolean("issetbankinterface")) {
            defChannel = PaymentChannelEnum.BEI.getValue();
        } else if (payerAcctBank.getBoolean("isopenbank")) {
            defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
        } else {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        }
        targetBill.set("paymentchannel", defChannel);
    }

    //设置默认汇率表
    public static void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
        // Any exception from the org lookup is logged and the table becomes null. The bill's
        // exratetable is therefore always overwritten, possibly with null, and later lookups then
        // keep a rate of 1.
        DynamicObject exchangeRateTable = null;
        try {
            exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }
        targetBill.set("exratetable", exchangeRateTable);
    }

    /**
     * 设置异币种支付信息
     *
     * @param targetBill
     * @param orgId
     */
    public static void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
        // The different-currency table and date always mirror the main ones, overwriting previous
        // values, so exratetable and exratedate must be set before this call.
        targetBill.set("dpexratetable", targetBill.get("exratetable"));
        targetBill.set("dpexratedate", targetBill.get("exratedate"));
        DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
        // 如果启用了异币种 && 异币种币种 不为空
        if (targetBill.getBoolean("isdiffcur") && CasHelper.isNotEmpty(dpCurrency)) {
            // Rate from the different currency to base currency, passing the org to the lookup. It
            // is recomputed only when empty or exactly 1, and stays 1 when the two currencies
            // match or there is no table.
            BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
            if (CasHelper.isEmpty(dpExchangeRate) || dpExchangeRate.compareTo(BigDecimal.ONE) == 0) {
                dpExchangeRate = BigDecimal.ONE;
                DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
                if (CasHelper.isNotEmpty(baseCurrency)) {
                    long srcCurrencyId = dpCurrency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("dpexratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("dpexratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            dpExchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                if (CasHelper.isNotEmpty(dpExchangeRate)) {
                    targetBill.set("dpexchangerate", dpExchangeRate);
                }
            }
            // The agreed rate converts the payment currency into the different currency using the
            // main table and date. It follows the same empty-or-1 rule and stays 1 when both
            // currencies are equal.
            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            if (CasHelper.isEmpty(agreedRate) || agreedRate.compareTo(BigDecimal.ONE) == 0) {
                agreedRate = BigDecimal.ONE;
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (CasHelper.isNotEmpty(currency)) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = dpCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("exratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            agreedRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                        }
                    }
                }
                if (CasHelper.isNotEmpty(agreedRate)) {
                    targetBill.set("agreedrate", agreedRate);
                }
            }
        } else {
            // Without different-currency payment, the different currency and its rate mirror the
            // payment currency and its rate, and the agreed rate is reset to 1.
            targetBill.set("dpcurrency", targetBill.get("currency"));
            targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
            targetBill.set("agreedrate", BigDecimal.ONE);
        }

    }

    /**
     * 计算金额相关字段值
     *
     * @param targetBill
     */
    public static void calculateAmt(DynamicObject targetBill) {
        // Defaults to save mode: existing local amounts are kept, and unsettled and unlocked
        // amounts are reset.
        calculateAmt(targetBill, true);
    }

    /**
     * 计算金额相关字段值
     *
     * @param targetBill
     * @param isSave
     */
    public static void calculateAmt(DynamicObject targetBill, boolean isSave) {
        // Not from schedule, so isSave alone decides whether existing local amounts are
        // recomputed.
        calculateAmt(targetBill, isSave, false);
    }

    /**
     * 计算金额相关字段值
     *
     * @param targetBill
     * @param isSave
     * @param isFromSche
     */
    public static void calculateAmt(DynamicObject targetBill, boolean isSave,boolean isFromSche) {

        // Rule used throughout: a local amount is recalculated when it is empty, and always when
        // isSave is false or isFromSche is true.
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        String quotation = targetBill.getString("payquotation");
        // A missing quotation type is derived from the rate table and stored on the bill, so later
        // calls reuse it.
        if (null == quotation) {
            quotation = quoteType(targetBill);
            targetBill.set("payquotation", quotation);
        }
        //金额精度
        int round = 10;
        // Precision defaults to 10 decimals when there is no base currency.
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }

        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        // Index of the last row whose e_localamt was rewritten in this call. It stays -1 when none
        // was, which turns off the rounding adjustment below.
        int lastRowForReCalculateIndex = -1;
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject rowInfo = entry.get(i);
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            BigDecimal payableLocamt = rowInfo.getBigDecimal("e_payablelocamt");
            // 根据付款币种计算出来的本位币金额
            if ((payAmount != null && CasHelper.isEmpty(payableLocamt)) || !isSave || isFromSche) {
                // Converts with the bill's rate and quotation type at base precision. The same
                // conversion is used for discount, paid and unsettled amounts.
                BigDecimal payablelocamt = QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round);
                rowInfo.set("e_payablelocamt", payablelocamt);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            BigDecimal discountAmtLocam = rowInfo.getBigDecimal("e_discountlocamt");
            // 折扣金额
            if ((discountAmt != null && CasHelper.isEmpty(discountAmtLocam)) || !isSave || isFromSche) {
                //根据付款币种计算出来的本位币折扣金额
                BigDecimal discountlocamt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round);
                rowInfo.set("e_discountlocamt", discountlocamt);

            }
            BigDecimal localAmt = rowInfo.getBigDecimal("e_localamt");
            // 本次付款金额（本位币）
            if (payAmount != null && discountAmt != null) {
                // Paid amount is payable minus discount, e.g. 500 − 20 = 480. The header total
                // includes only rows where both amounts are present; rows missing either keep
                // their old e_actamt.
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                rowInfo.set("e_actamt", actAmt);
                // e_actamt is always refreshed, but e_localamt only under the recompute rule.
                if (CasHelper.isEmpty(localAmt) || !isSave || isFromSche) {
                    rowInfo.set("e_localamt", actLocalAmt);
                    lastRowForReCalculateIndex = i;
                }
            }

            // In save mode the unsettled and unlocked amounts are reset to the full payable
            // amount, discount not deducted, on every save.
            if (isSave) {
                rowInfo.set("e_unsettledamt", payAmount);
                rowInfo.set("e_unlockamt", payAmount);
            }

            // 未结算金额(本位币)
            BigDecimal unsettledamt = rowInfo.getBigDecimal("e_unsettledamt");
            // 四舍五入
            BigDecimal unsettledlocalamt = QuotationHelper.callToCurrency(unsettledamt, exchangeRate, quotation, round);
            // The unsettled local amount is recomputed on every call, whatever the flags.
            rowInfo.set("e_unsettledlocalamt", unsettledlocalamt);
        }

        // The header paid total in payment currency is always overwritten by the row sum.
        targetBill.set("actpayamt", sumAmt);
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        // The header local amount converts the total in one step instead of summing row values, so
        // it can differ from the rows by rounding.
        if (CasHelper.isEmpty(localAmt) || !isSave || isFromSche) {
            // 将合计的本次付款金额换算成本位币
            targetBill.set("localamt",
                QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round));
        }

        //少于2条明细，不用进行末笔
        if (entry.size() > 1 && lastRowForReCalculateIndex != -1) {
            // The rounding remainder goes to the last recomputed row so the rows add up to the
            // header. Example: rows converted to 33.33, 33.33, 33.33 and a header of 100.00 give
            // that row 100.00 − 66.66 = 33.34.
            int finalLastRowForReCalculateIndex = lastRowForReCalculateIndex;
            BigDecimal sumNotLastRow = entry.stream()
                    .filter(dynamicObject -> entry.indexOf(dynamicObject) != finalLastRowForReCalculateIndex)
                    .map(dynamicObject -> dynamicObject.getBigDecimal("e_localamt"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            entry.get(lastRowForReCalculateIndex).set("e_localamt", targetBill.getBigDecimal("localamt").subtract(sumNotLastRow));
        }


        // Runs last because it reads the localamt and actpayamt just written.
        calculateDpAmt(targetBill, isSave, isFromSche);
    }

    /**
     * Derives the different-currency amount, its base-currency value and the exchange loss. dpamt
     * is recomputed only in save mode when empty or isFromSche. dplocalamt and lossamt follow the
     * empty-or-isFromSche rule in both modes.
     */
    private static void calculateDpAmt(DynamicObject targetBill, boolean isSave, boolean isFromSche) {
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal dpAmt;
        String dppayquotation = targetBill.getString("dppayquotation");
        // Unlike payquotation, a derived dppayquotation is used only here and not written to the
        // bill.
        if (null == dppayquotation) {
            dppayquotation = quoteType(targetBill);
        }

        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");

        dpAmt = targetBill.getBigDecimal("dpamt");
        if (isSave) {
            if (CasHelper.isEmpty(dpAmt) || isFromSche) {
                DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
                String agreedquotation = targetBill.getString("agreedquotation");
                int dppayround = 10;
                if (dpcurrency != null) {
                    dppayround = dpcurrency.getInt("amtprecision");
                }

                BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
                // A zero agreed rate ends the method before dpamt, dplocalamt or lossamt are
                // touched.
                if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
                    return;
                }

                // The paid total is first rounded half-up to the payment currency's precision,
                // e.g. 123.456 at precision 2 becomes 123.46. It is then converted with the agreed
                // rate at the different currency's precision, defaulting to 10.
                BigDecimal actPayAmt = targetBill.getBigDecimal("actpayamt");
                if (currency != null) {
                    actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                }
                dpAmt = QuotationHelper.calAmtByRate(actPayAmt, agreedRate, agreedquotation, dppayround);
                targetBill.set("dpamt", dpAmt);
            }
        } else {
            // Outside save mode the stored dpamt is used as is.
            dpAmt = targetBill.getBigDecimal("dpamt");
        }
        BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");

        BigDecimal dplocalAmt = targetBill.getBigDecimal("dplocalamt");
        if (CasHelper.isEmpty(dplocalAmt) || isFromSche) {
            // Converted at base-currency precision using dppayquotation and dpexchangerate.
            dplocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
            targetBill.set("dplocalamt", dplocalAmt);
        }

        BigDecimal oldLossAmt = targetBill.getBigDecimal("lossamt");
        if (CasHelper.isEmpty(oldLossAmt) || isFromSche) {
            // Loss is the base-currency paid amount minus the base value of the different-currency
            // amount, e.g. 700.00 − 695.50 = 4.50. An existing loss is kept unless isFromSche.
            targetBill.set("lossamt", localAmt.subtract(dplocalAmt));
        }
    }

    /**
     * Returns "1" only when currency, base currency, table and date are all present and the rate
     * map's quoteType entry is true; otherwise returns "0". The lookup is always payment currency
     * to base, even when the result serves as dppayquotation.
     */
    private static String quoteType(DynamicObject targetBill) {
        DynamicObject currency = targetBill.getDynamicObject("currency");
        DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject exRateTable = targetBill.getDynamicObject("exratetable");
        Date exRateDate = (Date) targetBill.get("exratedate");
        String quoteType = "0";
        if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String, Object> exchangeRateByRules =
                BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            if (exchangeRateByRules.get("quoteType") != null && (Boolean) exchangeRateByRules.get("quoteType")) {
                quoteType = "1";
            }
        }
        return quoteType;
    }

    /**
     * 设置付款国家/地区
     *
     * @param targetBill
     */
    public static void setPayCountryValue(DynamicObject targetBill) {
        // Filled only when paycountry is empty. The payer bank's primary key is reloaded as a
        // bd_finorginfo record to read its country.
        DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
            payerBank = BusinessDataServiceHelper.loadSingle(payerBank.getPkValue(), "bd_finorginfo", "id,country");
            if (CasHelper.isNotEmpty(payerBank)) {
                targetBill.set("paycountry", payerBank.getDynamicObject("country"));
            }
        }
    }

    /**
     * 供应商客户信息补全
     *
     * @param targetBill
     */
    public static void supplePayeeInfo(DynamicObject targetBill) {
        // Payee data is keyed by payee, payee type, the bill's entity name and its current account
        // number. An empty result map leaves the bill unchanged.
        Object payee = targetBill.get("payee");
        Object payeeType = targetBill.get("payeetype");
        String billName = targetBill.getDataEntityType().getName();
        Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payee, payeeType, billName, targetBill.getString("payeebanknum"));

        if (resultMap.size() > 0) {
            Object bankaccount = resultMap.get("payeebanknum");
            Object accountname = resultMap.get("accountname");
            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");
            // These fields are filled only when empty, so values already on the bill win.
            setValueIfAbsent(targetBill, "payeebanknum", bankaccount);
            setValueIfAbsent(targetBill, "recaccbankname", accountname);
            setValueIfAbsent(targetBill, "recemail", resultMap.get("payeeemail"));
            setValueIfAbsent(targetBill, "recaddress", resultMap.get("payeeaddress"));
            // A payee bank already on the bill takes precedence over the looked-up one, and its
            // details are the ones loaded below.
            if (targetBill.get("payeebank") != null) {
                payeebank = targetBill.getDynamicObject("payeebank");
            }
            if (payeebank != null) {
                setValueIfAbsent(targetBill, "payeebank", payeebank);
                // The display name uses the bank's name in the current locale.
                if (EmptyUtil.isEmpty(targetBill.get("payeebankname"))) {
                    targetBill.set("payeebankname", payeebank.getLocaleString("name").getLocaleValue());
                }
                payeebank = BusinessDataServiceHelper.loadSingleFromCache(payeebank.getPkValue(), "bd_bebank", "union_number,swift_code,routingnum,other_code,address_eng,country,provincetxt,citytxt");
                if (CasHelper.isNotEmpty(payeebank)) {
                    // Filled only when null, not through setValueIfAbsent like the neighbouring
                    // fields.
                    if (targetBill.get("recbanknumber") == null) {
                        targetBill.set("recbanknumber", payeebank.getString("union_number"));
                    }
                    setValueIfAbsent(targetBill, "recswiftcode", payeebank.getString("swift_code"));
                    setValueIfAbsent(targetBill, "recroutingnum", payeebank.getString("routingnum"));
                    setValueIfAbsent(targetBill, "recothercode", payeebank.getString("other_code"));
                    setValueIfAbsent(targetBill, "recbankaddress", payeebank.getString("address_eng"));
                    setValueIfAbsent(targetBill, "reccountry", payeebank.getDynamicObject("country"));
                    setValueIfAbsent(targetBill, "recprovince", payeebank.getString("provincetxt"));
                    setValueIfAbsent(targetBill, "reccity", payeebank.getString("citytxt"));
                }
            }
        }
    }

    //给单据体的“结算组织”设值付款银行账号的“开户组织”
    public static void setSettleorg(DynamicObject targetBill) {
        // Copies the header openorg into each entry row lacking a settlement org. fillProp calls
        // this right after openorg is filled from the payer account.
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = targetBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            setValueIfAbsent(rowInfo, "settleorg", openorg);
        }
    }

    public static void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        // Writes only when CasHelper.isEmpty reports the current value empty; this is the
        // keep-user-input rule used across the class.
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }

    }

    /**
     * 填充收款账号
     *
     * @param payBill
     */
    public static void fillPayeeAcctInfo(DynamicObject payBill) {

        // Resolves the payee's internal bank account by account number. Returns unchanged when
        // there is no payee, an account is already set ("0" counts as unset), or no account number
        // exists.
        long payee = payBill.getLong("payee");
        if (payee == 0) {
            //没有收款对象，直接返回
            return;
        }
        String payeeacctbank = payBill.getString("payeeacctbank");
        String payeebanknum = payBill.getString("payeebanknum");

        if (CasHelper.isNotEmpty(payeeacctbank) && !"0".equals(payeeacctbank)) {
            // 如果已经有收款账号了，直接返回
            return;
        }

        if (CasHelper.isEmpty(payeebanknum)) {
            //没有收款银行账号，直接返回
            return;
        }

        // The receiving company is the internal company of a supplier or customer, or the payee
        // itself for a company payee. Other payee types, and suppliers or customers without an
        // internal company, end the method.
        String payeetype = payBill.getString("payeetype");
        Object companyId = null;
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
            DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache(payee, AsstActTypeEnum.SUPPLIER.getValue());
            DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
            if (CasHelper.isEmpty(internal_company)) {
                // 不是内部供应商,无法收款
                return;
            }
            companyId = internal_company.getPkValue();
        } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
            DynamicObject customerDO = BusinessDataServiceHelper.loadSingleFromCache(payee, AsstActTypeEnum.CUSTOMER.getValue());
            DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
            if (CasHelper.isEmpty(internal_company)) {
                // 不是内部客户,无法收款
                return;
            }
            companyId = internal_company.getPkValue();

        } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
            companyId = payee;
        } else {
            //收款对象不是供应商，客户，内部单位
            return;
        }

        // Looks up one non-closed account with the given number; when none exists nothing is set.
        QFilter[] qFilters = new QFilter[]{new QFilter("bankaccountnumber", "=", payeebanknum), new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue())};
        DynamicObject payeeAccount = QueryServiceHelper.queryOne("bd_accountbanks", "id,company,bank", qFilters);
        if (EmptyUtil.isNoEmpty(payeeAccount)) {
            // An account owned by the receiving company is used directly. Otherwise it is used
            // only if registered for use by that company.
            if (EmptyUtil.isNoEmpty(payeeAccount.getLong("company")) && companyId.equals(payeeAccount.getLong("company"))) {
                payBill.set("payeeacctbank", payeeAccount.getLong("id"));
            } else {
                setPayeeAcctBank(payBill, companyId, payeeAccount.getLong("id"));
            }
        }

    }

    /**
     * Maps each cross-border trade type id to the visibility of its tradecode entry, covering only
     * bills that are cross-border and have a trade type. Returns an empty map when no such bill
     * exists.
     */
    public static Map<Long, Boolean> getCrossTranTypeMap(DynamicObject[] payBills) {
        Set<Long> crosstrantypeIds = Arrays.stream(payBills).filter((info) -> info.getBoolean("iscrosspay") && EmptyUtil.isNoEmpty(info.getDynamicObject("crosstrantype"))).map((info) -> {
            return info.getDynamicObject("crosstrantype").getLong("id");
        }).collect(Collectors.toSet());

        //如果选择的单据都不是跨境电子支付单，或者跨境交易类型没填，则直接返回
        if (crosstrantypeIds.size() == 0) {
            return new HashMap<>(16);
        }

        //查询跨境交易类型
        DynamicObjectCollection crosstranTypeCols =
            QueryServiceHelper.query("bei_crosstrantype", "id, entry.issee as issee", new QFilter[]{new QFilter("id", "in", crosstrantypeIds), new QFilter("entry.fieldkey", "=", "tradecode")});
        //如果选择的单据都不是跨境电子支付单，或者跨境交易类型没填，则直接返回
        if (crosstrantypeIds.size() == 0) {
            return new HashMap<>(16);
        }

        //交易编码可视性
        Map<Long, Boolean> crosstranTypeMap = crosstranTypeCols.stream().collect(Collectors.toMap((col) -> {
            return col.getLong("id");
        }, (col) -> {
            return col.getBoolean("issee");
        }, (o1, o2) -> {
            return o1;
        }));

        // Types without a tradecode entry are absent from the map. When one type has several such
        // rows, the merge function keeps the first value.
        return crosstranTypeMap;
    }

    /**
     * Sets transactioncode from the trade code's number, or clears it, only for cross-border bills
     * whose trade type is in the map with visibility true. A null or empty map, a missing type, or
     * a hidden code leaves the field unchanged.
     */
    public static void setTransactionCode(DynamicObject payBill, Map<Long, Boolean> crossTranTypeMap) {
        if (payBill.getBoolean("iscrosspay")) {
            DynamicObject crossTranType = payBill.getDynamicObject("crosstrantype");
            // 跨境交易类型为空则不处理交易编码
            if (crossTranType != null && crossTranType.getLong("id") != 0L) {
                if (crossTranTypeMap != null && crossTranTypeMap.size() != 0) {
                    if (!crossTranTypeMap.containsKey(crossTranType.getLong("id"))) {
                        return;
                    }
                    boolean isIsVisible = crossTranTypeMap.get(crossTranType.getLong("id"));
                    //如果跨境交易类型中包含“交易编码”且可视性为true取交易编码字段
                    if (!isIsVisible) {
                        return;
                    }
                    DynamicObject tradeCode = payBill.getDynamicObject("tradecode");
                    if (tradeCode == null) {
                        payBill.set("transactioncode", null);
                    } else {
                        payBill.set("transactioncode", tradeCode.getString("number"));

                    }
                }
            }
        }
    }

    /**
     * Applies the actually paid amount to a different-currency bill. Runs only when matchflag is
     * set and is not ALL, SOME or ERROR, isdiffcur is true, and the amount string is non-empty. A
     * non-numeric string makes the BigDecimal constructor throw NumberFormatException.
     */
    public static void fillCrossBorderPaymentAmt(DynamicObject payBill, String actualAmountStr) {
        boolean isDifCurrency = payBill.getBoolean("isdiffcur");
        String matchflag = payBill.getString("matchflag");
        if (!StringUtils.isEmpty(matchflag) && !AutoMatchFlagEnum.ALL.getValue().equals(matchflag) && !AutoMatchFlagEnum.SOME.getValue().equals(matchflag)
                && !AutoMatchFlagEnum.ERROR.getValue().equals(matchflag)) {
            if (isDifCurrency && !StringUtils.isEmpty(actualAmountStr)) {
                //实际付款金额
                BigDecimal actualAmount = new BigDecimal(actualAmountStr);
                BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
                //手续费
                BigDecimal fee = BigDecimal.ZERO;
                // The fee is forced to zero, so dpamt equals the actual amount.
                payBill.set("fee", fee);
                //异币种金额=实际付款金额-手续费
                BigDecimal dpAmt = actualAmount.subtract(fee);
                payBill.set("dpamt", dpAmt);
                //同原付款单单据体的实付金额
                payBill.set("totalpayamt", actualAmount);
                // 异币种约定汇率
                String agreedquotation = payBill.getString("agreedquotation");
                // Rates and local amounts are rederived only when both the paid total and dpamt
                // are non-zero, which also keeps the divisions below away from zero.
                if (actPayAmt != null && actPayAmt.compareTo(BigDecimal.ZERO) != 0 && dpAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // 付款币金额除异币种金额
                    BigDecimal agreedRate;
                    // Quotation "1" divides the payment amount by the different-currency amount,
                    // otherwise the reverse. Example: 100 and 90 give 1.1111111111 or
                    // 0.9000000000. Rounding mode 4 is BigDecimal.ROUND_HALF_UP, at 10 decimals.
                    if (agreedquotation.equals("1")) {
                        agreedRate = actPayAmt.divide(dpAmt, 10, 4);
                    } else {
                        agreedRate = dpAmt.divide(actPayAmt, 10, 4);
                    }

                    payBill.set("agreedrate", agreedRate);
                    String quotation = payBill.getString("dppayquotation");
                    BigDecimal exchangeRate = payBill.getBigDecimal("dpexchangerate");
                    // dplocalamt follows the same rule with dpexchangerate: divide for "1",
                    // multiply otherwise, both at 10 decimals rather than currency precision.
                    if (quotation.equals("1")) {
                        payBill.set("dplocalamt", dpAmt.divide(exchangeRate, 10, 4));
                    } else {
                        payBill.set("dplocalamt", dpAmt.multiply(exchangeRate).setScale(10, 4));
                    }

                    // The loss is recomputed as localamt minus the new dplocalamt.
                    payBill.set("lossamt", payBill.getBigDecimal("localamt").subtract(payBill.getBigDecimal("dplocalamt")));

                    //同原付款单单据体的未匹配金额都=实际付款金额-手续费
                    payBill.set("unmatchamountpay", dpAmt);
                    payBill.set("unmatchamountrec", dpAmt);
                }

            }
        }
    }

    //给收款省、收款市都为空的非跨境支付单赋值收款省、收款市
    public static void setDefaultProvinceAndCity(DynamicObject[] payBills) {
        // Only bills that are not cross-border and have both province and city empty are filled,
        // with one bank query per bill. Both values are copied together from the payee bank.
        for (DynamicObject payBill : payBills) {
            if (!payBill.getBoolean("iscrosspay") && !StringUtils.isNotEmpty(payBill.getString("recprovince")) && !StringUtils.isNotEmpty(payBill.getString("reccity"))) {
                DynamicObject payeeBank = payBill.getDynamicObject("payeebank");
                if (payeeBank != null) {
                    QFilter filter = new QFilter("id", "=", payeeBank.getLong("id"));
                    DynamicObject bank = QueryServiceHelper.queryOne("bd_bebank", "id,provincetxt,citytxt", filter.toArray());
                    if (bank != null) {
                        payBill.set("recprovince", bank.get("provincetxt"));
                        payBill.set("reccity", bank.get("citytxt"));
                    }
                }
            }
        }

    }

    /**
     * A null default item leaves rows untouched; otherwise only rows without a fund flow item are
     * filled.
     */
    private static void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
        if (defaultFundsItem == null) {
            return;
        }

        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        if (entry != null && entry.size() > 0) {
            for (DynamicObject row : entry) {
                setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
            }
        }
    }

    /**
     * Checks the use-registration table on the sys route for a row linking the account to the
     * receiving org, with both values bound as parameters. The first row with a non-empty fdataid
     * sets payeeacctbank; with no row, the field stays unchanged.
     */
    private static void setPayeeAcctBank(DynamicObject payBill, Object useOrgId, long accountBankId) {
        String selectSql = "select fdataid from t_bd_accountbanksUseReg where fuseorgid = " + " ? and fdataid = ?";
        Object[] params = new Object[]{useOrgId, accountBankId};
        DataSet accountBankAssigns = DB.queryDataSet("PaymentFillPropHelper-setPayeeAcctBank", new DBRoute("sys"), selectSql, params);
        // The try/finally closes the DataSet on every path. If the body threw, an exception from
        // close is attached as suppressed so the original is not hidden.
        Throwable primaryException = null;

        try {
            // 取第一条有效的分配记录
            Iterator<Row> iterator = accountBankAssigns.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                if (!EmptyUtil.isNoEmpty(next) || !EmptyUtil.isNoEmpty(next.getLong("fdataid"))) {
                    continue;
                }
                payBill.set("payeeacctbank", next.getLong("fdataid"));
                break;
            }
        } catch (Throwable ex) {
            primaryException = ex;
            throw ex;
        } finally {
            if (accountBankAssigns != null) {
                if (primaryException != null) {
                    try {
                        accountBankAssigns.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    accountBankAssigns.close();
                }
            }

        }

    }

    /**
     * Applies a matched payment result. With singlestream, dpamt is the paid amount; otherwise it
     * is paid minus fee, e.g. 1000 − 15 = 985. A null fee counts as zero, and unmatched and total
     * paid amounts take the full paid amount.
     */
    public static void changePayBillInfo(DynamicObject payBill, MatchDetailAmount matchDetailAmount) {
        boolean singleStream = payBill.getBoolean("singlestream");
        BigDecimal payAmt = matchDetailAmount.getPayAmt();
        BigDecimal fee = matchDetailAmount.getFee();
        fee = fee == null ? BigDecimal.ZERO : fee;
        BigDecimal dpamt = singleStream ? payAmt : payAmt.subtract(fee);
        payBill.set("fee", fee);
        payBill.set("dpamt", dpamt);
        payBill.set("agreedrate", matchDetailAmount.getAgreedRate());
        payBill.set("unmatchamountpay", payAmt);
        payBill.set("unmatchamountrec", payAmt);
        payBill.set("totalpayamt", payAmt);
        payBill.set("paydate", matchDetailAmount.getPayDate());
        DynamicObject baseCurrency = payBill.getDynamicObject("basecurrency");
        BigDecimal dpExchangeRate = payBill.getBigDecimal("dpexchangerate");
        String dpQuotation = payBill.getString("dppayquotation");
        int round = 10;
        if (baseCurrency != null) {
            // A cached base currency lacking amtprecision is reloaded so its precision can be
            // read.
            if (!baseCurrency.containsProperty("amtprecision")) {
                baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrency.getPkValue(), "bd_currency", "id,amtprecision");
            }

            round = baseCurrency.getInt("amtprecision");
        }

        // dplocalamt and lossamt are always overwritten here, unlike calculateDpAmt, which keeps
        // existing values.
        BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpamt, dpExchangeRate, dpQuotation, round);
        payBill.set("dplocalamt", dpLocalAmt);
        BigDecimal localAmt = payBill.getBigDecimal("localamt");
        BigDecimal lossAmt = localAmt.subtract(dpLocalAmt);
        payBill.set("lossamt", lossAmt);
        // The book date is updated last, from the match's pay date.
        changeBookDate(payBill, matchDetailAmount);
    }

    /**
     * Loads the cs1052 and cs105 parameters and cash initialization data for the bill's own org
     * only, then lets BookDateHelper.payBookDate set the book date from the new pay date.
     */
    private static void changeBookDate(DynamicObject payBill, MatchDetailAmount matchDetailAmount) {
        Date changePayDate = matchDetailAmount.getPayDate();
        Set<Long> orgIds = new HashSet(4);
        orgIds.add(DynamicObjectHelper.getPk(payBill, "org"));
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs1052");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs105");
        BookDateHelper.payBookDate(syncBookDate, initCashes, payBill, changePayDate, orgParamMap);
    }
}
