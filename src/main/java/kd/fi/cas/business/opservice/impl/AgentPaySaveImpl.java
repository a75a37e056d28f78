/*
 * Cleans up and fills in an agent-pay bill when it is saved. validate decodes the amounts,
 * shortens the description and clears a delegating org that equals the operating org. process then
 * runs its steps in a fixed order: unmatched amount, match-flag defaults, bill properties,
 * entry-row cleanup, amount encryption, match-flag overrides, source-number truncation, opening
 * org, and different-currency defaults. Later steps depend on earlier ones. Entry processing reads
 * e_amount before encryption may null it, and the settlement-type step overwrites the flags that
 * the earlier steps filled.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.fi.cas.business.helper.FilledRegisterAgentHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BillTypeHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.CheckUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * desc: 付款单保存服务实现类
 *
 */
public class AgentPaySaveImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        return FilledRegisterAgentHelper.paySaveOnPreparePropertys();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        AgentPayBillHelper.decodeAmount(info);
        DynamicObjectHelper.subStringPropMaxLenth(info, "description");

        DynamicObject org = info.getDynamicObject("org");
        DynamicObject delegOrg = info.getDynamicObject("delegorg");
        // The orgs are compared by primary key. Clearing delegorg here also means
        // setMatchFlagBySettleType later sees no delegation for this bill.
        if (org != null && delegOrg != null && delegOrg.getPkValue().equals(org.getPkValue())) {
            // 如果委托方 = 操作单位，则委托方置空
            info.set("delegorg", null);
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        super.process(info);
        updateUnMatchAmount(info);

        setMatchFlagDefVal(info);

        // set bill property value
        setBillPropertyValue(info);

        // process entry data
        processEntryData(info);

        handleEncryption(info);

        setMatchFlagBySettleType(info);

        handleSourceBillNumber(info);

        setOpenOrgByAccount(info);

        handleDiffCurrencyPayment(info);
    }

    protected void updateUnMatchAmount(DynamicObject info) {
        // calUnmatchAmount is protected, so a subclass can change the formula without touching the
        // rest of process.
        BigDecimal unmatchAmount = calUnmatchAmount(info);
        info.set("unmatchamount", unmatchAmount);
    }

    protected BigDecimal calUnmatchAmount(DynamicObject info) {
        String billStatus = info.getString("billstatus");
        boolean isDiffCur = info.getBoolean("isdiffcur");
        BigDecimal payAmount = info.getBigDecimal("dpamt");
        BigDecimal fee = info.getBigDecimal("fee");
        BigDecimal matchAmount = info.getBigDecimal("matchamount");
        BigDecimal unmatchAmount;
        // Worked examples: status D, same currency: actpayamount 1000 minus matchamount 300 gives
        // 700. Status D, isdiffcur: dpamt 500 plus fee 10 minus matchamount 100 gives 410. Any
        // other status: dpamt minus matchamount. The status is compared ignoring case.
        if ("D".equalsIgnoreCase(billStatus)) {
            if (isDiffCur) {
                unmatchAmount = payAmount.add(fee).subtract(matchAmount);
            } else {
                BigDecimal actPayAmount = info.getBigDecimal("actpayamount");
                unmatchAmount = actPayAmount.subtract(matchAmount);
            }
        } else {
            unmatchAmount = payAmount.subtract(matchAmount);
        }
        return unmatchAmount;
    }

    private void setMatchFlagDefVal(DynamicObject info) {
        String matchFlag = info.getString("matchflag");
        if (EmptyUtil.isEmpty(matchFlag)) {
            // Only a null or empty flag becomes 0; an existing flag is kept here, though
            // setMatchFlagBySettleType may still overwrite it.
            info.set("matchflag", "0");
        }
    }

    private void setBillPropertyValue(DynamicObject info) {
        // The handler instance is not kept; it is discarded right after it is constructed.
        new BillPropertyValueHandle(info);
    }

    protected boolean needEncrypt(DynamicObject info) {
        // The encryption choice comes only from the bill type, passed to BillTypeHelper as its id
        // in string form.
        String billtypeId = String.valueOf(info.getDynamicObject("billtype").getLong("id"));
        return BillTypeHelper.isEncrypt(billtypeId);
    }

    protected void handleEncryption(DynamicObject info) {
        boolean isencryption = needEncrypt(info);
        info.set("isencryption", isencryption);
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            BigDecimal amount = row.getBigDecimal("e_amount");
            // A zero amount writes no encrypted copy, so any e_encryptamount already on that row
            // stays as it was; the local amount below is handled the same way.
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                row.set("e_encryptamount", AgentPayBillHelper.encodeAmount(amount));
            }
            // 本位币金额加密
            BigDecimal localAmount = row.getBigDecimal("e_localamt");
            if (localAmount.compareTo(BigDecimal.ZERO) != 0) {
                row.set("e_encryptlocalamt", AgentPayBillHelper.encodeAmount(localAmount));
            }
            // Encrypted copies are written for every bill, but the plain e_amount and e_localamt
            // are cleared only when the bill type requires encryption.
            if (isencryption) {
                row.set("e_amount", null);
                row.set("e_localamt", null);
            }
        }
    }

    private void processEntryData(DynamicObject info) {
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        // count always equals the number of entry rows, including rows with a zero amount.
        info.set("count", entry.size());
        for (DynamicObject row : entry) {
            BigDecimal amount = row.getBigDecimal("e_amount");
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                String entryMatchFlag = row.getString("entrymatchflag");
                // Only rows with a non-zero amount and a flag that is empty, NONE or NONEED get
                // entryunmatchamount reset to the full amount. Rows in any other match state keep
                // their value, and an empty flag is then set to 0.
                if (CasHelper.isEmpty(entryMatchFlag)
                        || AutoMatchFlagEnum.NONE.getValue().equals(entryMatchFlag)
                        || AutoMatchFlagEnum.NONEED.getValue().equals(entryMatchFlag)
                ) {
                    row.set("entryunmatchamount", amount);
                    if (StringUtils.isEmpty(entryMatchFlag)) {
                        row.set("entrymatchflag", "0");
                    }
                }
            }

            // 收款人账号输入前后空格优化
            row.set("payeeacctbank", CheckUtils.bankNumberCheck(row.getString("payeeacctbank")));

            row.set("payeename", CheckUtils.removeSpaces(row.getString("payeename")));

            row.set("payeebankname", CheckUtils.removeSpaces(row.getString("payeebankname")));

            DynamicObjectHelper.subStringPropMaxLenth(row, "e_remark");
        }
    }

    private void setMatchFlagBySettleType(DynamicObject info) {
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
        DynamicObject settleType = info.getDynamicObject("settletype");
        // This test sees the delegorg left after validate, so a delegating org equal to the
        // operating org does not trigger NONEED.
        if ((BaseDataHelper.isSettleTypeMatch(settleType) && !BaseDataHelper.isPromissory(settleType))
                || info.get("delegorg") != null
        ) {
            // 结算方式需匹配且非本票，或存在委托方时，单据及分录均标记为无需匹配
            info.set("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            for (DynamicObject row : entry) {
                row.set("entrymatchflag", AutoMatchFlagEnum.NONEED.getValue());
            }
        }
    }

    private void handleSourceBillNumber(DynamicObject info) {
        // 源单编号超长时截断
        String sourcebillnumber = info.getString("sourcebillnumber");
        // Example: a 300-character number becomes its first 252 characters plus three dots, 255
        // characters in total; a number of exactly 255 characters is left unchanged.
        if (StringUtils.isNotEmpty(sourcebillnumber) && sourcebillnumber.length() > 255) {
            sourcebillnumber = sourcebillnumber.substring(0, 252) + "...";
            info.set("sourcebillnumber", sourcebillnumber);
        }
    }

    private void setOpenOrgByAccount(DynamicObject info) {
        DynamicObject accountBank = info.getDynamicObject("payeracctbank");
        DynamicObject accountCash = info.getDynamicObject("accountcash");
        // Only one account is consulted: the payer bank account when it is present, otherwise the
        // cash account. With neither, openorg is left alone.
        if (accountBank != null) {
            DynamicObjectHelper.setValueIfAbsent(info, "openorg", accountBank.get("openorg"));
        } else if (accountCash != null) {
            DynamicObjectHelper.setValueIfAbsent(info, "openorg", accountCash.get("openorg"));
        }
    }

    private void handleDiffCurrencyPayment(DynamicObject info) {
        // set defaultValue when DpCurrency, amount and exchangeRate is null.
        DynamicObjectHelper.setValueIfAbsent(info, "dpcurrency", info.get("currency"));
        DynamicObjectHelper.setValueIfAbsent(info, "dpamt", info.get("payamount"));
        DynamicObjectHelper.setValueIfAbsent(info, "dpexchangerate", info.get("exchangerate"));
    }
}
