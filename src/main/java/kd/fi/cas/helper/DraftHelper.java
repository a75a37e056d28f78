/*
 * Draft (bill of exchange) helpers of the cash module: the draft bill types that a settlement
 * type allows, and whether a settlement type settles by an acceptance draft.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DraftHelper {

    /**
     * 结算方式对应的票据类型id：取关联该结算方式的票据类型，没有时取同一结算类别的票据类型
     *
     * @param settleTypeId   结算方式id
     * @param settlementType 结算类别
     */
    public static List<Object> getBillTypeIdList(Object settleTypeId, String settlementType) {
        List<Object> ids = queryBillTypeIds(new QFilter("settlementtype", "=", settleTypeId));
        if (ids.isEmpty()) {
            ids = queryBillTypeIds(new QFilter("settlementtype.settlementtype", "=", settlementType));
        }
        return ids;
    }

    /**
     * 结算方式是否承兑类：商业承兑汇票（5）、银行承兑汇票（6）
     */
    public static boolean isSettlePromise(Object settleType) {
        if (!(settleType instanceof DynamicObject)) {
            return false;
        }
        String settlementType = ((DynamicObject) settleType).getString("settlementtype");
        return "5".equals(settlementType) || "6".equals(settlementType);
    }

    private static List<Object> queryBillTypeIds(QFilter filter) {
        return QueryServiceHelper.query("cdm_draftbilltype", "id", new QFilter[]{filter}).stream()
                .map(row -> row.get("id")).collect(Collectors.toList());
    }
}
