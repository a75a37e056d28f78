/*
 * Write-back settings of core bills (cas_corebillsetting): for a core bill type (number = its
 * entity) the service that receipt bills write back to (backcloud, backappid, backservicename,
 * backmethodname), the name of the global session to open (backkdtxnumber) and the receipt fields
 * it receives (entry entryentity: paramkey <- recfield, an entry field when the receipt entry has
 * it, else a header field). Only enabled settings count.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class CoreBillSettingHelper {

    /** 收款单回写配置 of the core bill types */
    public static List<DynamicObject> loadRecWriteBackInfo(Set<String> coreBillTypes) {
        if (EmptyUtil.isEmpty(coreBillTypes)) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("number", "in", coreBillTypes).and("enable", "=", "1");
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("cas_corebillsetting",
                "number,backcloud,backappid,backservicename,backmethodname,backkdtxnumber,entryentity", filter.toArray())));
    }

    /**
     * 按配置填写回写数据: the receipt bill and entry, the entry's core bill, the receivable amount
     * (negative when the receipt is cancelled) and each configured field.
     */
    public static void setRecWriteBackInfo(DynamicObject recBill, DynamicObject entry, Map<String, Object> detailMap,
                                           int entrySeq, DynamicObject setting) {
        detailMap.put("pkId", recBill.getPkValue());
        detailMap.put("recBillNo", recBill.getString("billno"));
        detailMap.put("entryPkId", entry.getPkValue());
        detailMap.put("entrySeq", entrySeq);
        detailMap.put("recMainBillEntity", entry.getString("e_corebilltype"));
        String coreBillId = entry.getString("e_corebillid");
        detailMap.put("recMainBillID", EmptyUtil.isEmpty(coreBillId) ? 0L : Long.parseLong(coreBillId));
        detailMap.put("recMainBillEntryID", entry.getLong("e_corebillentryid"));
        BigDecimal amount = entry.getBigDecimal("e_receivableamt");
        detailMap.put("amount", "cancelrec".equals(detailMap.get("operate")) ? amount.negate() : amount);
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            String field = row.getString("recfield");
            detailMap.put(row.getString("paramkey"), entry.containsProperty(field) ? entry.get(field) : recBill.get(field));
        }
    }
}
