/*
 * Backfills the draft-information entries of receipt bills from the draft-bill logs that their
 * logids field lists, then saves the bills in a new transaction. Bills with a non-blank logids
 * value are loaded and keyed by id. Their comma-separated log ids are gathered into one set for a
 * log query, and the draft ids found in those logs drive a second query for draft bills and their
 * currency. Each bill that has no draft-information entries yet gets one entry per log id whose
 * log and draft bill were both found. The outcome is returned as an RpcResult serialised to JSON,
 * with an error status and message when the save fails.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.util.EmptyUtil;

public class RecBillDataUpgrade {
    private static final Log LOGGER = LogFactory.getLog(RecBillDataUpgrade.class);

    public String upgrade() {
        LOGGER.info("RecBillDataUpgrade upgrade start...");
        RpcResult result = new RpcResult();
        //查询收款单数据
        QFilter filter = new QFilter("logids", "is not null", null);
        // Together with the null check, this excludes bills whose logids is a single space. The
        // load selects the entry fields so that new rows can be added to the loaded bills and
        // saved back.
        QFilter logidsFilter = new QFilter("logids", "!=", ' ');
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,logids,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.recbillcurrency,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbilltype,cas_draftinfo.srcbillindex"
                , new QFilter[]{filter, logidsFilter});
        if (recBills == null || recBills.length == 0) {
            LOGGER.info("RecBillDataUpgrade recBills is empty");
            return JSON.toJSONString(result);
        }
        List<String> logIdList = new ArrayList<>(10);
        // Blank logids values are dropped again here. The merge function keeps the first bill when
        // an id repeats, so each bill is processed and saved once.
        HashMap<Long, DynamicObject> recBillsMap = Arrays.stream(recBills).filter(o -> !EmptyUtil.isEmpty(o.getString("logids"))).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        for (Map.Entry<Long, DynamicObject> entry : recBillsMap.entrySet()) {
            DynamicObject recBill = entry.getValue();
            String logIds = recBill.getString("logids");
            List<String> list = Arrays.asList(logIds.split(","));
            logIdList.addAll(list);
        }
        //查询票据日志
        Set<Long> logIdSet = logIdList.stream().map(o -> Long.parseLong(o)).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", logIdSet);
        DynamicObjectCollection draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log", "id,draftid,sourcebillid,dealamount", qFilter.toArray());
        Map<Long, DynamicObject> draftBillLogsMap = (Map) draftBillLogs.stream().collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        Set<Long> draftIds = (Set) draftBillLogs.stream().filter(v -> !EmptyUtil.isEmpty(v.getLong("draftid"))).map(item -> item.getLong("draftid")).collect(Collectors.toSet());
        //查询票据数据
        DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_draftbillf7", "id,currency.id", new QFilter[]{new QFilter("id", "in", draftIds.toArray())});
        Map<Long, DynamicObject> draftBillsMap = (Map) draftBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        if (!EmptyUtil.isEmpty(draftBillLogs)) {
            for (Map.Entry<Long, DynamicObject> entry : recBillsMap.entrySet()) {
                DynamicObject recBill = entry.getValue();
                String logIds = recBill.getString("logids");
                DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                // Bills that already carry draft-information entries are left untouched, so
                // running the upgrade again adds no duplicate rows. They are still included in the
                // save below.
                if (!EmptyUtil.isEmpty(draftInfoEntrys) && draftInfoEntrys.size() > 0) {
                    continue;
                }
                List<String> billLogIdList = Arrays.asList(logIds.split(","));
                // Example: logids "101,102" yields two new entries when both logs exist and each
                // log's draftid matches a loaded draft bill. A log or draft bill that was not
                // found is skipped silently.
                for (String billLogId : billLogIdList) {
                    DynamicObject draftBillLog = draftBillLogsMap.get(Long.parseLong(billLogId));
                    if (!EmptyUtil.isEmpty(draftBillLog)) {
                        DynamicObject draftBill = draftBillsMap.get(draftBillLog.getLong("draftid"));
                        if (!EmptyUtil.isEmpty(draftBill)) {
                            DynamicObject newEntry = draftInfoEntrys.addNew();
                            newEntry.set("draftbillinfo", draftBill.getLong("id"));
                            newEntry.set("recbillcurrency", draftBill.getLong("currency.id"));
                            newEntry.set("transamount", draftBillLog.getBigDecimal("dealamount"));
                            newEntry.set("draftbilllogid", billLogId);
                            newEntry.set("srcbilltype", "cas_recbill");
                            newEntry.set("srcbillindex", 1);
                        }
                    }
                }
            }
        }
        if (!EmptyUtil.isEmpty(recBillsMap) && recBillsMap.size() > 0) {
            // The save runs in its own transaction. A failure is caught, recorded in the result
            // and rolled back, so the caller receives a JSON result instead of an exception.
            try (TXHandle h = TX.requiresNew("RecBillDataUpgrade.upgrade")) {
                try {
                    SaveServiceHelper.save(recBillsMap.values().toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    result.setStatusCode(RpcResultStatusCode.ERROR);
                    result.setMessage(e.getMessage());
                    LOGGER.error(e);
                    h.markRollback();
                }
            }
        }
        LOGGER.info("RecBillDataUpgrade upgrade end...");
        return JSON.toJSONString(result);
    }
}
