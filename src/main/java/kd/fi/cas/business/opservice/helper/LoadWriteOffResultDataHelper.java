/*
 * Loads the auto write-off result records with the given number and fills each record's entry rows
 * with display data taken from the matched bank transaction details and business bills. It also
 * writes the rule name onto each record and then saves the records. loadCalResultData makes a
 * first pass that collects transaction detail ids, and bill ids grouped by business entity, so
 * that each source is fetched in one batch query. A second pass copies the fetched fields onto the
 * matching rows. getRuleName and getRuleEntity find the smart-match rule entry by primary key, and
 * getBizBillValue reads a configured field either from the bill header or, for entry-level
 * write-off, from the matching bill entry row.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 自动配保存时载入面板上其余数据，将事务明细、业务单据上的数据补全
 */
public class LoadWriteOffResultDataHelper {
    /**
     * Every property written later, namely rulename and the entry fields, appears in strCloum,
     * because the records are loaded with only these properties and then saved as they are.
     */
    public static void loadCalResultData(String thisOpnumber){
        String strCloum="smartmatch, ruleentry, rulename,entryentity, entryentity.record, entryentity.org, entryentity.bizdate, entryentity.bankacct, entryentity.num, entryentity.amount, entryentity.payamount, entryentity.billstatus, entryentity.billid, entryentity.billentryid, entryentity.currency";
        QFilter numberFilter=new QFilter("number","=",thisOpnumber);
        DynamicObject []automatchresultsaves = BusinessDataServiceHelper.load("cas_autowriteoffresult", strCloum, new QFilter[]{numberFilter});
        // Returns without saving anything when no record carries this number.
        if (CasHelper.isEmpty(automatchresultsaves) || automatchresultsaves.length <= 0) {
            return;
        }
        List<String> transDetailIds = new ArrayList<>(automatchresultsaves.length);
        // Overwritten for every business row and used only as the map key inside the loop, so
        // after the loop it holds just the last row's entity name.
        String billEntityFlag = "";
        // 记录每个业务表单以及对应的KEY
        Map<String, List<Long>> bizBillMap = new HashMap<>(automatchresultsaves.length);
        for (DynamicObject automatchresultsave : automatchresultsaves) {
            // 获得分录集合
            DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
            // 组成事务明细id集合，用于批量查询转账事务明细
            List<DynamicObject> transDetails = col.stream().filter(o -> o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
            transDetails.forEach(o -> transDetailIds.add(o.getString("billid")));
            // 组成业务单据id集合，批量查询业务单据
            List<DynamicObject> bizDOs = col.stream().filter(o -> !o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
            for (DynamicObject bizDO : bizDOs) {
                String payOrRecId = bizDO.getString("billid");
                billEntityFlag = bizDO.getString("record");
                List<Long> bizBillIdS = bizBillMap.get(billEntityFlag);
                if (bizBillIdS == null) {
                    bizBillIdS = new ArrayList<>(10);
                }
                // billid is stored as text, so it is trimmed and parsed here; a non-numeric value
                // throws and ends the method before anything is saved.
                bizBillIdS.add(Long.valueOf(payOrRecId.trim()));
                // The put is needed to store a newly created list; putting back an existing list
                // changes nothing.
                bizBillMap.put(billEntityFlag, bizBillIdS);
            }
            DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
            Long entryId = automatchresultsave.getLong("ruleentry");
            // The rule name is set in this first pass and does not depend on the data fetched
            // below.
            String ruleName = getRuleName(smartmatch, entryId);
            automatchresultsave.set("rulename", ruleName);
        }
        // Duplicate ids are kept, which does no harm because the in filter below matches each
        // detail once.
        List<Long> transDetailIdsNew = transDetailIds.stream().map(o -> Long.valueOf(o.trim())).collect(Collectors.toList());
        // 批量查询使用转账事务明细
        DynamicObjectCollection transdetails = QueryServiceHelper.query("bei_transdetail_cas", "id,company,currency,bizdate,accountbank,billno,creditamount,debitamount", new QFilter[]{new QFilter("id", "in", transDetailIdsNew)});

        List<DynamicObject> businessDatas = new ArrayList<>(10);
        // 按单据类型批量查询业务单据
        Iterator<Map.Entry<String, List<Long>>> iterator = bizBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Long>> next = iterator.next();
            // key是业务单据的实体标识
            DynamicObjectType flagType = EntityMetadataCache.getDataEntityType(next.getKey());
            // 获得这种单据对应的主键集合
            List<Long> bizBIllIdS = next.getValue();
            // 获得这种表单的所有业务数据
            DynamicObject[] businessDataArr = BusinessDataServiceHelper.load(bizBIllIdS.toArray(), flagType);
            // All bill types go into one flat list, and rows are later matched by primary key text
            // alone, without checking the entity.
            businessDatas.addAll(Arrays.asList(businessDataArr));
        }

        // 相应的赋值
        for (DynamicObject automatchresultsave : automatchresultsaves) {
            DynamicObject smartmatch = automatchresultsave.getDynamicObject("smartmatch");
            Long entryId = automatchresultsave.getLong("ruleentry");
            // Null when smartmatch or ruleentry is empty or no entry has that id, which turns off
            // entry-level reading for this record.
            DynamicObject ruleEntity = getRuleEntity(smartmatch, entryId);
            // 获得分录集合
            DynamicObjectCollection col = automatchresultsave.getDynamicObjectCollection("entryentity");
            List<DynamicObject> transDetails = col.stream().filter(o -> o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
            List<DynamicObject> bizDOs = col.stream().filter(o -> !o.getString("record").equals("bei_transdetail_cas")).collect(Collectors.toList());
            if (CasHelper.isEmpty(smartmatch)) {
                continue;
            }
            // 该规则属于付款，还是收款
            String direction = smartmatch.getString("direction");
            // These hold the names of bill fields, either a header field or "collection.field" for
            // an entry field, which are read for each business row.
            String bizDateProp = smartmatch.getString("bizdateprop");
            String bizAmountProp = smartmatch.getString("bizamountprop");
            String bizCurrencyProp = smartmatch.getString("bizcurrencyprop");
            String bizOrgProp = smartmatch.getString("bizorgprop");
            String bizAcctProp = smartmatch.getString("bizaccountprop");
            boolean isEntryWriteOff = ruleEntity != null && ruleEntity.getBoolean("e_matchbyentry");
            // ----------对于转账事务明细相关的数据---START------------
            for (DynamicObject transDetailDO : transDetails) {
                String transDetailId = transDetailDO.getString("billid").trim();
                for (DynamicObject bei_transdetail_cas : transdetails) {
                    // Each transaction row scans the whole query result, so the cost grows with
                    // records × rows × details.
                    if (transDetailId.equals(String.valueOf(bei_transdetail_cas.getLong("id")))) {
                        transDetailDO.set("org",bei_transdetail_cas.getLong("company"));
                        transDetailDO.set("currency",bei_transdetail_cas.getLong("currency"));
                        transDetailDO.set("bizdate",bei_transdetail_cas.get("bizdate"));
                        // The bank account is only overwritten when the detail has one; otherwise
                        // the row keeps its previous value.
                        if(!CasHelper.isEmpty(bei_transdetail_cas.get("accountbank"))){
                            transDetailDO.set("bankacct",bei_transdetail_cas.getLong("accountbank"));
                        }
                        transDetailDO.set("num",bei_transdetail_cas.getString("billno"));
                        // Transaction detail rows carry no bill status, so it is cleared.
                        transDetailDO.set("billstatus",null);
                        // For example, with direction "rec" and a detail of credit 500 and debit
                        // 0, amount becomes 500.
                        transDetailDO.set("amount","rec".equals(direction) ? bei_transdetail_cas.get("creditamount") : bei_transdetail_cas.get("debitamount"));
                    }
                }
            }
            // ----------对于业务单据相关的数据---START------------
            for (DynamicObject businessData : businessDatas) {
                // 批量更新业务单据的相关字段
                for (DynamicObject bizDO : bizDOs) {
                    String payOrRecId = bizDO.getString("billid").trim();
                    // The bill's primary key is compared as text with the row's billid.
                    if (payOrRecId.equals(businessData.getPkValue().toString())) {
                        bizDO.set("num",businessData.getString("billno"));
                        // Date and amount are read as raw values, while currency, org and bank
                        // account pass isId true, so the row receives the referenced object's
                        // primary key.
                        bizDO.set("bizdate",getBizBillValue(bizDateProp, bizDO, businessData, isEntryWriteOff, false));
                        bizDO.set("amount",getBizBillValue(bizAmountProp, bizDO, businessData, isEntryWriteOff, false));
                        bizDO.set("currency",getBizBillValue(bizCurrencyProp, bizDO, businessData, isEntryWriteOff, true));
                        bizDO.set("org",getBizBillValue(bizOrgProp, bizDO, businessData, isEntryWriteOff, true));
                        bizDO.set("bankacct",getBizBillValue(bizAcctProp, bizDO, businessData, isEntryWriteOff, true));
                    }
                }
            }
        }
        // All records are saved in one call after both passes; only the result records are saved,
        // never the transaction details or bills they were read from.
        SaveServiceHelper.save(automatchresultsaves);
    }

    /**
     * 获得自动配处理的规则名称
     *
     * @param smartmatch 付款规则或收款规则
     * @param entryId    智能规则分录ID
     * @return 规则名称，未找到时为空字符串
     */
    private static String getRuleName(DynamicObject smartmatch, Long entryId) {
        String ruleName = "";
        if (CasHelper.isEmpty(smartmatch) || CasHelper.isEmpty(entryId)) {
            return ruleName;
        }
        DynamicObjectCollection entryentity = smartmatch.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            // The cast assumes entry keys are Long; compareTo compares values, whereas == on two
            // Long objects would fail outside the cached range of -128 to 127.
            if (entryId.compareTo((Long) dynamicObject.getPkValue()) == 0) {
                ruleName = dynamicObject.getString("e_rulesname");
                break;
            }
        }
        return ruleName;
    }

    /**
     * 获得自动配处理的规则分录
     *
     * @param smartMatch 付款规则或收款规则
     * @param entryId    智能规则分录ID
     * @return 规则分录，未找到时为null
     */
    private static DynamicObject getRuleEntity(DynamicObject smartMatch, Long entryId) {
        DynamicObject result = null;
        if (CasHelper.isEmpty(smartMatch) || CasHelper.isEmpty(entryId)) {
            return result;
        }
        DynamicObjectCollection entryentity = smartMatch.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            // Same lookup as getRuleName, but it returns the entry itself so the caller can read
            // e_matchbyentry.
            if (entryId.compareTo((Long) dynamicObject.getPkValue()) == 0) {
                result = dynamicObject;
                break;
            }
        }
        return result;
    }

    /**
     * 获得自动配里面业务字段的值。 因为支持分录的情况。 根据此字段绑定的是否是分录，值就不一样了
     *
     * @param bizField           业务字段
     * @param recordBusinessData 自动配处理记录里面的分录表
     * @param businessData       业务单据的单据体/单据头
     * @param isEntryWriteOff    是否根据分录核销
     * @param isId               获得的字段是否ID类型(如币别、组织、银行账户)
     * @return 业务字段的值
     */
    private static Object getBizBillValue(String bizField, DynamicObject recordBusinessData, DynamicObject businessData, boolean isEntryWriteOff, boolean isId) {
        // 如果支持分录的情况，同时配置的是分录上的值，需要根据单据分录上的ID到单据体中去一一比对
        if (isEntryWriteOff && bizField.contains(".")) {
            // Without a bill entry id there is no way to choose an entry row, so the method falls
            // through to return null.
            String billEntryId = recordBusinessData.getString("billentryid");
            if (StringUtils.isNotEmpty(billEntryId)) {
                // 获得绑定到的业务实体集合字段标识
                String[] split = bizField.split("\\.");
                DynamicObjectCollection billEntryColl = businessData.getDynamicObjectCollection(split[0]);
                // Returns the first entry row whose id equals the parsed billentryid; a
                // non-numeric billentryid throws here.
                Optional<DynamicObject> dynamicObjectOptional = billEntryColl.stream().filter(item -> Long.valueOf(billEntryId).equals(item.getLong("id"))).findFirst();
                if (dynamicObjectOptional.isPresent()) {
                    if (isId) {
                        // For reference fields, the referenced object's primary key is returned,
                        // or null when the reference is empty.
                        return EmptyUtil.isEmpty(dynamicObjectOptional.get().getDynamicObject(split[1])) ? null : dynamicObjectOptional.get().getDynamicObject(split[1]).getPkValue();
                    } else {
                        return dynamicObjectOptional.get().get(split[1]);
                    }
                }
            }
            // Also reached when no entry row has that id, so a missing row yields null rather than
            // a header value.
            return null;
        } else {
            // Header path: the configured field name is read directly from the bill object.
            if (isId) {
                return EmptyUtil.isEmpty(businessData.getDynamicObject(bizField)) ? null : businessData.getDynamicObject(bizField).getPkValue();
            } else {
                return businessData.get(bizField);
            }
        }
    }

}
