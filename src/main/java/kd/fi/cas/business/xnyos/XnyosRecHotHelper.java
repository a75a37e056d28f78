/*
 * Runs in the ERP tenant when receipt bills are confirmed. For red-reversal receipt bills that
 * come from notice claim bills, it marks the original paid receipt bills of the same claim as
 * reversed. It then passes the reversal bills to RecSaleServiceHelper.convertSaleAndContract.
 * filterHotRecIds selects the reversals; a query then collects their source claim ids and source
 * entry ids. Matching originals are loaded and given the hot value through a partial update. All
 * errors are logged and swallowed.
 */
package kd.fi.cas.business.xnyos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 双层erp 子租户通知认领变更后， 红冲收款单确认收款时（没收款单变更审核流程），要将源收款单更新成被红冲的收款单（红冲标识打上被红冲）
 */
public class XnyosRecHotHelper {
    private static Log log = LogFactory.getLog(XnyosRecHotHelper.class);

    public static final String NOTICE_CLAIM_TYPE = "cas_claimcenterbill";
    public static final String STATUS_PAID = "D";
    /**
     * The default is a single space, not an empty string, so the load filter below matches only
     * originals that still hold exactly this value.
     */
    public static final String HOT_ACCOUNT_DEFAULT = " ";       // 原 收款单红冲标识：默认值
    public static final String HOT_ACCOUNT_HOT = "1";           // 原收款单红冲标识 更新为：被红冲

    public static void updateHotStatus(DynamicObject[] rec) {
        try {
            boolean isErp = BillTransXnyosCommon.isErpTenant(BillTransXnyosCommon.getLoginTenant());
            if (!isErp) {
                return;
            }
            Set<Long> hotRecIds = filterHotRecIds(rec);
            if (EmptyUtil.isEmpty(hotRecIds)) {
                return;
            }
            // 收款单 对应 认领单id
            Set<Long> claimBillIds = new HashSet<>();
            // 红冲收款单分录对应的收款单的源分录id
            Set<Long> hotRecEntrySourceIds = new HashSet<>();
            //查询红冲收款单的源单信息
            DataSet ds = QueryServiceHelper
                    .queryDataSet("queryHotRec", "cas_recbill",
                            "id,entry.e_sourcebillentryid,sourcebillid",
                            new QFilter[]{new QFilter("id", "in", hotRecIds)}, null);
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long sourcebillentryid = row.getLong("entry.e_sourcebillentryid");
                    Long sourcebillid = row.getLong("sourcebillid");
                    // The query returns one row per entry; rows missing either the source entry id
                    // or the source bill id are skipped.
                    if (EmptyUtil.isNoEmpty(sourcebillentryid) && EmptyUtil.isNoEmpty(sourcebillid)) {
                        claimBillIds.add(sourcebillid);
                        hotRecEntrySourceIds.add(sourcebillentryid);
                    }
                }
            } finally {
                ds.close();
            }
            //收款分录id为空
            if (EmptyUtil.isEmpty(hotRecEntrySourceIds)) {
                return;
            }
            // 筛选 对应通知认领单关联的收款单
            QFilter filter = new QFilter("sourcebillid", "in", claimBillIds)
                    .and("sourcebilltype", "=", NOTICE_CLAIM_TYPE)
                    .and("billstatus", "=", STATUS_PAID)
                    .and("hotaccount", "=", HOT_ACCOUNT_DEFAULT);
            DynamicObject[] hotedRecBills = BusinessDataServiceHelper
                    .load("cas_recbill", "id,entry.e_sourcebillentryid,sourcebillid,hotaccount"
                            , new QFilter[]{filter});
            Set<Long> updateIds = new HashSet<>(16);
            // 从满足条件的收款单中，筛选出来被红冲收款单对应的收款单
            for (DynamicObject hotedRecBill : hotedRecBills) {
                DynamicObjectCollection entry = hotedRecBill
                        .getDynamicObjectCollection("entry");
                for (DynamicObject entryItem : entry) {
                    Long sourcebillentryid = entryItem
                            .getLong("e_sourcebillentryid");
                    // A bill is marked if any of its entries shares a source entry id with a
                    // reversal entry; for example, a reversal entry sourced from 9001 marks the
                    // paid bill whose entry also has source 9001.
                    if (hotRecEntrySourceIds.contains(sourcebillentryid)) {
                        updateIds.add(hotedRecBill.getLong("id"));
                    }
                }
            }
            // 将收款分录对应的源收款单 标识为被红冲
            if (EmptyUtil.isNoEmpty(updateIds)) {
                List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
                for (Long updateId : updateIds) {
                    // The object is built from scratch rather than loaded, carrying only the id
                    // and the new hot value.
                    DynamicObject dynamicObject = BusinessDataServiceHelper
                            .newDynamicObject("cas_recbill");
                    dynamicObject.set("id", updateId);
                    dynamicObject.set("hotaccount", HOT_ACCOUNT_HOT);
                    dynamicObjectList.add(dynamicObject);
                }
                SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
            }
            //双层erp生成销售订单,生失效合同
            // 从传入的所有收款单中，筛选出来红冲的收款单
            List<DynamicObject> hotRecBillList = Arrays
                    .stream(rec).filter(r -> hotRecIds.contains(r.getLong("id")))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(hotRecBillList)) {
                RecSaleServiceHelper.convertSaleAndContract(hotRecBillList.toArray(new DynamicObject[0]), true, true);
            }

        } catch (Exception e) {
            log.error("双层erp子租户通知认领变更的场景红冲收款单确认收款时（没有收款单变更审核流程），要将源收款单更新成被红冲的收款单（红冲标识打上被红冲）处理异常", e);
        }
    }

    private static Set<Long> filterHotRecIds(DynamicObject[] rec) {
        // A bill counts as a reversal when hotaccount is "2", transbillid is non-empty, the source
        // type is the notice claim bill and sourcebillid is non-empty; null ids are dropped.
        return Arrays.stream(rec)
                .filter(recBill -> "2".equals(recBill
                        .getString("hotaccount")) && EmptyUtil
                        .isNoEmpty(recBill
                                .getString("transbillid")) && NOTICE_CLAIM_TYPE
                        .equals(recBill.getString("sourcebilltype"))
                        && EmptyUtil
                        .isNoEmpty(Long.valueOf(recBill
                                .getLong("sourcebillid"))))
                .map(e -> e.getLong("id")).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
