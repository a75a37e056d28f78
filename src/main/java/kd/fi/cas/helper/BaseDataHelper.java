/*
 * Base-data rules of the cash module: what kind a settlement type is (cash among them), and the exchange rate of a
 * rate table between two currencies on a date.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

public class BaseDataHelper {

    /** 现金结算方式 */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return isKind(settleType, SettleMentTypeEnum.MONEY);
    }

    /** 虚拟结算方式 */
    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return isKind(settleType, SettleMentTypeEnum.VIRTUAL);
    }

    /**
     * 结算方式无需匹配银行流水: cash, drafts and promissory notes settle without a bank flow to
     * match.
     */
    public static boolean isSettleTypeMatch(DynamicObject settleType) {
        return isKind(settleType, SettleMentTypeEnum.MONEY) || isKind(settleType, SettleMentTypeEnum.DRAFT)
                || isKind(settleType, SettleMentTypeEnum.PROMISSORY);
    }

    /** 本票结算方式 */
    public static boolean isPromissory(DynamicObject settleType) {
        return isKind(settleType, SettleMentTypeEnum.PROMISSORY);
    }

    /** 汇率表中源币到目标币的汇率; null when the table has none in force on the date. */
    public static BigDecimal getExchangeRateByTable(long srcCurrencyId, long destCurrencyId, Long orgId, Date date,
                                                    long exrateTableId) {
        Map<String, Object> rate = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTableId, date);
        return (BigDecimal) rate.get("exchangeRate");
    }

    private static boolean isKind(DynamicObject settleType, SettleMentTypeEnum kind) {
        return settleType != null && kind.getValue().equals(settleType.getString("settlementtype"));
    }
}
