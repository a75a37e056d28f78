/*
 * Builds the executors that turn payment-schedule pay infos into payment bills, plus one shared
 * resource bundle they all read from. getExecutors splits the infos by merge flag. Merged infos go
 * to one combine executor. The others go to a partition executor or a convert executor, depending
 * on the status-convert flag. Both branches append every info they accept to a common list, and
 * only after both have run is that list used to bulk-load currencies, accounts, settlement types,
 * drafts and other referenced records once, so executors can look them up by id instead of
 * querying row by row.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.executor.CombinePushPayBillExecutor;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;
import kd.fi.cas.business.paysche.push.executor.SinglePushConvertPayBillExecutor;
import kd.fi.cas.business.paysche.push.executor.SinglePushPartitionPayBillExecutor;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 现金付款单执行器的工厂类
 */
public class PushPayBillExecutorFactory {

    /**
     * 根据收付款执行计划信息列表，获取下推付款单执行器对象，包含普通下推的 和 合并下推的
     * @param payInfoList  收付款执行计划信息列表
     * @param payBillMap  下推付款单map
     */
    public static PushPayBillExecutorResult getExecutors(List<PaySchePayInfo> payInfoList,Map<Long, DynamicObject> payBillMap) {

        // Order matters here: both executor builders fill exePayInfoList, and dealCommonResource
        // reads it, so the resource must be built after them. The merge filter and the non-merge
        // filter are exact complements, so every input info lands in exactly one executor and is
        // added to exePayInfoList once.
        PushPayBillExecutorResult result = new PushPayBillExecutorResult();
        //包含普通下推 和 合并下推的 执行器
        List<IPushPayBillExecutor> executorList = new ArrayList<>();
        //最终符合要生成业务单据的列表
        List<PaySchePayInfo> exePayInfoList = new ArrayList<>(10);

        //合并下推
        executorList.addAll(getMergeExecutor(payInfoList,exePayInfoList));

         //普通下推
        executorList.addAll(getSinglePushExecutor(payInfoList,exePayInfoList));

        // Executors come out in a fixed order: the combine executor first, then the partition
        // executor, then the convert executor, each present only when it has infos.
        result.setExecutorList(executorList);

        ExecutorCommonResource executorCommonResource = dealCommonResource(exePayInfoList);
        // The already pushed payment bills are passed through unchanged; nothing in this class
        // loads or filters them.
        executorCommonResource.setCasPayBills(payBillMap);

        result.setCommonResource(executorCommonResource);

        return result;
    }

    /**
     * 获取合并下推的执行器
     * @param payInfoList 付款执行计划信息列表
     */
    public static List<IPushPayBillExecutor> getMergeExecutor(List<PaySchePayInfo> payInfoList,List<PaySchePayInfo> exePayInfoList) {
        // Keeps only infos with the merge flag set; getSinglePushExecutor applies the inverse test
        // to the same input.
        payInfoList = new ArrayList<>(payInfoList).stream().filter(PaySchePayInfo::isMergeFlag)
                .collect(Collectors.toList());
        // With no merged infos no source bills are queried and no combine executor is created, so
        // the caller gets an empty list.
        if(payInfoList.size() == 0){
            return new ArrayList<>();
        }

        //源单map，key是单据类型+单据ID
        Map<String, DynamicObject> sourceBillMap = getSourceBillMap(payInfoList);
        //按批次号进行分组（相同批次的单据进行合并）
        Map<String, List<PaySchePayInfo>> batchPayInfoMap = payInfoList
                .stream().collect(Collectors.groupingBy(PaySchePayInfo::getBatchSeqNo));

        List<IPushPayBillExecutor> executorList = new ArrayList<>(batchPayInfoMap.size());

        Set<PaySchePayInfo> allMergePayInfoSet = new HashSet<>(16);
        Set<DynamicObject> allSourceBillSet = new HashSet<>(16);

        // Each batch is reduced to its distinct source-bill keys, so several infos pointing at the
        // same bill, e.g. three infos of type T with id 5, yield the single key "T_5".
        for(Map.Entry<String, List<PaySchePayInfo>> entry :batchPayInfoMap.entrySet()){
            //同一批次的执行计划信息
            List<PaySchePayInfo> mergePayInfoList = entry.getValue();

            //获取当前批次对应的所有源单
            Set<String> sourceBillKeySet = new HashSet<>(mergePayInfoList.size());
            for(PaySchePayInfo paySchePayInfo : mergePayInfoList){
                String sourceBillKey = getSourceBillMapKey(paySchePayInfo.getSourceBillType(),
                        paySchePayInfo.getSourceBillId());
                sourceBillKeySet.add(sourceBillKey);
            }
            // HashMap.get returns null for a key whose bill was not returned by the cached load,
            // so this list can hold null entries.
            List<DynamicObject> sourceBillList = sourceBillKeySet.stream()
                    .map(sourceBillMap::get)
                    .collect(Collectors.toList());

            StringBuilder sb = new StringBuilder();
            if(sourceBillList != null && sourceBillList.isEmpty() == false) {
                for (DynamicObject dynamicObject : sourceBillList) {
                    if (dynamicObject != null) {
                        sb.append(dynamicObject.getPkValue()).append("\r\n");
                    }
                }
            }

            // Recording the infos here is what makes dealCommonResource load reference data for
            // merged rows.
            exePayInfoList.addAll(mergePayInfoList);
            if(EmptyUtil.isNoEmpty(sourceBillList)){
                allSourceBillSet.addAll(sourceBillList);
            }

            // Sets collapse entries that are equal under the classes' equals and hashCode, across
            // all batches.
            allMergePayInfoSet.addAll(mergePayInfoList);
        }

        List<PaySchePayInfo> allMergePayInfoList =
                new ArrayList<>(allMergePayInfoSet.size());
        allMergePayInfoList.addAll(allMergePayInfoSet);

        List<DynamicObject> allSourceBillList = new ArrayList<>(allSourceBillSet.size());
        allSourceBillList.addAll(allSourceBillSet);
        // All batches are handed to a single combine executor, so this method returns at most one
        // executor. The batch grouping above only drives the loop.
        CombinePushPayBillExecutor combinePushPayBillExecutor =
                new CombinePushPayBillExecutor(allSourceBillList,allMergePayInfoList);
        executorList.add(combinePushPayBillExecutor);

        return executorList;
    }

    /**
     * 获取非合并下推的执行器
     * @param payInfoList 付款执行计划信息列表
     */
    public static List<IPushPayBillExecutor> getSinglePushExecutor(List<PaySchePayInfo> payInfoList,List<PaySchePayInfo> exePayInfoList) {
        // Non-merged infos only; the merged ones were handled by getMergeExecutor.
        payInfoList = new ArrayList<>(payInfoList).stream().filter(o -> !o.isMergeFlag())
                .collect(Collectors.toList());
        if(payInfoList.size() == 0){
            return new ArrayList<>();
        }

        //源单map，key是单据类型+单据ID
        Map<String, DynamicObject> sourceBillMap = getSourceBillMap(payInfoList);

        List<IPushPayBillExecutor> executorList = new ArrayList<>(10);

        Set<DynamicObject> allSourcesSet = new HashSet<>(16);
        Set<PaySchePayInfo> allPayInfoToPartitionSet = new HashSet<>(16);
        Set<PaySchePayInfo> allPayInfoToConvertSet = new HashSet<>(16);

        // Each info goes into exactly one of the convert or partition sets. Only partition infos
        // contribute source bills, because the convert executor is built from pay infos alone.
        for (PaySchePayInfo paySchePayInfo : payInfoList) {

            String sourceBillKey = getSourceBillMapKey(paySchePayInfo.getSourceBillType(),
                    paySchePayInfo.getSourceBillId());
            // May be null when the source bill was not returned by the cached load.
            DynamicObject sourceBill = sourceBillMap.get(sourceBillKey);
            exePayInfoList.add(paySchePayInfo);
            if(paySchePayInfo.isStatusConvert()){
                allPayInfoToConvertSet.add(paySchePayInfo);
            }else{
                allPayInfoToPartitionSet.add(paySchePayInfo);
                allSourcesSet.add(sourceBill);
            }
        }

        List<DynamicObject> allSources = new ArrayList<>(allSourcesSet.size());
        allSources.addAll(allSourcesSet);

        // Executors are created only for non-empty groups, so the result holds zero, one or two
        // executors, with the partition executor before the convert one.
        if(!allPayInfoToPartitionSet.isEmpty()){
            List<PaySchePayInfo> allPayInfoToPartition = new ArrayList<>(allPayInfoToPartitionSet.size());
            allPayInfoToPartition.addAll(allPayInfoToPartitionSet);

            SinglePushPartitionPayBillExecutor singlePushPartitionPayBillExecutor =
                    new SinglePushPartitionPayBillExecutor(allSources,allPayInfoToPartition);
            executorList.add(singlePushPartitionPayBillExecutor);
        }

        if(!allPayInfoToConvertSet.isEmpty()){
            List<PaySchePayInfo> allPayInfoToConvert = new ArrayList<>(allPayInfoToConvertSet.size());
            allPayInfoToConvert.addAll(allPayInfoToConvertSet);

            SinglePushConvertPayBillExecutor singlePushConvertPayBillExecutor =
                    new SinglePushConvertPayBillExecutor(allPayInfoToConvert);
            executorList.add(singlePushConvertPayBillExecutor);
        }


        return executorList;
    }

    /**
     * 根据付款执行计划列表，获取源单MAP,key是单据类型+下划线+源单单据ID
     */
    private static Map<String, DynamicObject> getSourceBillMap(List<PaySchePayInfo> payInfoList) {
        //按单据类型，分组获取对应的源单数据
        Map<String, List<PaySchePayInfo>> billTypeGrpMap = payInfoList
                .stream().collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillType));

        Map<String,DynamicObject> sourceBillMap = new HashMap<>();
        // One cached load is made per source bill type rather than per info. For example, infos
        // with types A, A and B lead to two calls, the first with two ids. Duplicate ids within a
        // type are passed through as they are.
        for(Map.Entry<String, List<PaySchePayInfo>> entry : billTypeGrpMap.entrySet()){

            String sourceBillType = entry.getKey();
            Object[] sourceBillIdArr = entry.getValue().stream()
                    .map(PaySchePayInfo::getSourceBillId)
                    .toArray();

            // The bill type string is used directly as the entity name for metadata lookup, so it
            // must name a known entity.
            Map<Object, DynamicObject> sourceBillArr = BusinessDataServiceHelper.loadFromCache(sourceBillIdArr,
                    EntityMetadataCache.getDataEntityType(sourceBillType));

            for(DynamicObject sourceBill :sourceBillArr.values()){
                // The key is built from the loaded bill's primary key. Callers rebuild it from the
                // info's source bill id, so both must print the same way for the lookup to hit.
                String key = getSourceBillMapKey(sourceBillType,sourceBill.getPkValue());
                sourceBillMap.put(key,sourceBill);
            }
        }

        return sourceBillMap;
    }

    /**
     * Produces "type_id". For example, type "T" and id 42 give "T_42".
     */
    private static String getSourceBillMapKey(String sourceBillType, Object sourceBillId) {
        final String splitSymbol = "_";
        return sourceBillType + splitSymbol + sourceBillId;
    }

    /**
     * 构建通用数据，用于给执行器使用的基础数据 ，批量加载，加快速度
     */
    private static ExecutorCommonResource dealCommonResource(List<PaySchePayInfo> exePayInfoList) {

        // Every lookup below removes duplicate ids with distinct and relies on batchLoadDataToMap
        // to drop nulls and to skip the query when nothing remains.
        ExecutorCommonResource executorCommonResource = new ExecutorCommonResource();

        //币别
        Map<Long, DynamicObject> currencyMap = batchLoadDataToMap(
                "bd_currency",
                exePayInfoList.stream().map(PaySchePayInfo::getCurrencyId).distinct().toArray());
        executorCommonResource.setCurrencyMap(currencyMap);

        //资金用途
        Map<Long, DynamicObject> fundUsageMap = batchLoadDataToMap(
                "cas_fundflowitem",
                exePayInfoList.stream().map(PaySchePayInfo::getFundUsageId).distinct().toArray());
        executorCommonResource.setFundUsageMap(fundUsageMap);

        //结算方式
        Map<Long, DynamicObject> settleTypeMap = batchLoadDataToMap(
                "bd_settlementtype",
                exePayInfoList.stream().map(o -> Arrays.asList(o.getSettleTypeId(),o.getDraftSettleTypeId()))
                        .flatMap(Collection::stream).distinct().toArray());
        // Ordinary and draft settlement types share one map. For example, one info with ids 1 and
        // 2 and another with 1 and null flatten to 1, 2, null, and the null is dropped before
        // loading.
        executorCommonResource.setSettleTypeMap(settleTypeMap);

        //银行账号
        Set<Long> fundBankAcctIds = exePayInfoList.stream()
                .map(PaySchePayInfo::getAcctBankId).distinct().collect(Collectors.toSet());
        // 汇票结算方式对应的付款账号
        Set<Long> draftBankAcctIds = exePayInfoList.stream()
                .map(PaySchePayInfo::getDraftPayAcctId).distinct().collect(Collectors.toSet());
        // Draft payment accounts and fund bank accounts are merged into one id set so
        // bd_accountbanks is queried once for both kinds.
        draftBankAcctIds.addAll(fundBankAcctIds);
        Long[] bankAcctIds = draftBankAcctIds.toArray(new Long[]{});
        Map<Long, DynamicObject> acctBankMap = batchLoadDataToMap(
                "bd_accountbanks",
                bankAcctIds);
        executorCommonResource.setAcctBankMap(acctBankMap);

        //现金账号
        Map<Long, DynamicObject> cashAcctMap = batchLoadDataToMap(
                "cas_accountcash",
                exePayInfoList.stream().map(PaySchePayInfo::getCashAcctId).distinct().toArray());
        executorCommonResource.setCashAcctMap(cashAcctMap);

        //申请币别
        Map<Long, DynamicObject> applyCurrencyMap = batchLoadDataToMap(
                "bd_currency",
                exePayInfoList.stream().map(PaySchePayInfo::getApplyCurrencyId).distinct().toArray());
        // Uses the same bd_currency entity as the payment currency but is kept in a separate map
        // keyed by the apply currency ids.
        executorCommonResource.setApplyCurrencyMap(applyCurrencyMap);

        //汇率
        Map<Long, DynamicObject> exratetableMap = batchLoadDataToMap(
                "bd_exratetable",
                exePayInfoList.stream().map(PaySchePayInfo::getExratetableId).distinct().toArray());
        executorCommonResource.setExratetableMap(exratetableMap);

        //付款票据
        Map<Long, DynamicObject> drafttableMap = batchLoadDataToMap(
                "cdm_draftbillf7",
                exePayInfoList.stream().map(PaySchePayInfo::getDraftBillIds).filter(Objects::nonNull)
                        .flatMap(Collection::stream).filter(Objects::nonNull).distinct().toArray());
        // Each info may carry a collection of draft ids. Null collections and null elements are
        // both filtered out before flattening.
        executorCommonResource.setDrafttableMap(drafttableMap);

        //交易类型
        Map<Long, DynamicObject> tranTypeMap = batchLoadDataToMap(
                "bei_crosstrantype",
                exePayInfoList.stream().map(PaySchePayInfo::getCrossTranTypeId).filter(Objects::nonNull)
                        .distinct().toArray());
        executorCommonResource.setTranTypeMap(tranTypeMap);

        //默认付款单类型
        DynamicObject paymentBillType = BusinessDataServiceHelper
                .loadSingleFromCache(1503663013709008896L,"cas_paymentbilltype");
        executorCommonResource.setDefaultPaymentBillType(paymentBillType);

        //开户行
        Object[] payeeBankIds = exePayInfoList.stream().map(PaySchePayInfo::getPayeebank).filter(EmptyUtil::isNoEmpty)
                .distinct().toArray();
        // Empty payee bank values were removed by EmptyUtil.isNoEmpty before the ids reach the
        // loader.
        Map<Long, DynamicObject> payeeBankMap = batchLoadDataToMap("bd_bebank", payeeBankIds);
        executorCommonResource.setPayeeBankMap(payeeBankMap);

        //用户支付方 对应的默认付款账号
        Set<String> userAccountNums = exePayInfoList.stream().filter(p -> EmptyUtil.isNoEmpty(p.getPayeebanknum()) && "bos_user".equals(p.getPayeetype()))
                .map(PaySchePayInfo::getPayeebanknum).collect(Collectors.toSet());
        // Runs only for infos whose payee type is bos_user and that carry a payee bank number.
        // When none qualify, setUserPayeerMap is never called on the resource.
        if(!userAccountNums.isEmpty()){
            Set<Long> payeeIds = exePayInfoList.stream().filter(p -> EmptyUtil.isNoEmpty(p.getPayeebanknum()) && "bos_user".equals(p.getPayeetype()) && EmptyUtil.isNoEmpty(p.getPayee())).map((payinfo) -> {
                return payinfo.getPayee();
            }).collect(Collectors.toSet());
            // Matches employee payee records whose account is among the collected numbers and
            // whose payer is among the collected payees. The two in-lists are tested
            // independently, not as account-payer pairs.
            QFilter payeerFilter = (new QFilter("isemployee", "=", "1")).and("payeraccount", "in", userAccountNums).and("payer.id", "in", payeeIds);
            Map<Object, DynamicObject> payeerObjMap = BusinessDataServiceHelper.loadFromCache("er_payeer", "id,payer.id,isdefault", payeerFilter.toArray());

            // Results are keyed by payer id. When one payer has several records, the merge
            // function keeps the one flagged isdefault. For example, a non-default record followed
            // by a default one for payer 7 keeps the default; two non-defaults keep the first.
            Map<Long, DynamicObject> payeerMap = payeerObjMap.values().stream().collect(Collectors.toMap((d) -> {
                return DynamicObjectHelper.getPk(d, "payer");
            }, (d) -> {
                return d;
            }, (d1, d2) -> {
                if (!d1.getBoolean("isdefault") && d2.getBoolean("isdefault")) {
                    return d2;
                }
                return d1;
            }));
            executorCommonResource.setUserPayeerMap(payeerMap);

        }

        // 现金对应的收款账号
        Set<PaySchePayInfo> payeeCashInfos = exePayInfoList.stream().filter((p) -> {
            // This check depends on settleTypeMap being loaded above. An info whose settlement
            // type was not found is excluded, and only money settlement with an organisation payee
            // and a bank number qualifies.
            DynamicObject settleType = settleTypeMap.get(p.getSettleTypeId());
            return settleType != null ? SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype")) && "bos_org".equals(p.getPayeetype()) && EmptyUtil.isNoEmpty(p.getPayeebanknum()) : false;
        }).collect(Collectors.toSet());
        if (!payeeCashInfos.isEmpty()) {
            Set<String> payeeCashAccNo = payeeCashInfos.stream().map(PaySchePayInfo::getPayeebanknum).collect(Collectors.toSet());
            Set<Long> payeeIds = payeeCashInfos.stream().map(PaySchePayInfo::getPayee).collect(Collectors.toSet());
            // As with the user payees, number and org are filtered as separate in-lists, not as
            // pairs.
            QFilter[] filters = (new QFilter("number", "in", payeeCashAccNo)).and("org.id", "in", payeeIds).toArray();
            Map<Object, DynamicObject> payeeCashAccountMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", "id,number,org.id", filters);

            // The key is "orgId_number". For example, org 9 with cash account number C01 gives
            // "9_C01". When two records share a key, the first one is kept.
            Map<String, DynamicObject> payeeCashAccMap = payeeCashAccountMap.values().stream().collect(Collectors.toMap((d) -> {
                return DynamicObjectHelper.getPk(d, "org") + "_" + d.getString("number");
            }, (d) -> {
                return d;
            }, (d1, d2) -> {
                return d1;
            }));
            executorCommonResource.setPayeeCashAccountMap(payeeCashAccMap);
        }


        return executorCommonResource;
    }

    //根据主键列表批量查询数据，并且存储在MAP中（键是主键，值是数据）
    private static Map<Long, DynamicObject> batchLoadDataToMap(String entityName, Object[] idArr) {
        // Ids not found by the load are simply absent from the result, and duplicate ids collapse
        // onto one key.
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        List<Object> idArrList =
                Arrays.stream(idArr).filter(Objects::nonNull).collect(Collectors.toList());

        // An array of only nulls, or an empty one, returns an empty map without touching the cache
        // or database.
        if(idArrList.size() == 0){
            return dataMap;
        }

        Map<Object, DynamicObject> dataArr =
                BusinessDataServiceHelper.loadFromCache(idArrList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(entityName));
        for(DynamicObject data : dataArr.values()){
            // The primary key is cast to Long, so the entity must use Long keys or a
            // ClassCastException is thrown.
            dataMap.put((Long)data.getPkValue(),data);
        }
        return dataMap;
    }

    /**
     * Re-keys the loaded records by their "id" field and returns an empty map for null input.
     * Collectors.toMap throws IllegalStateException if two records share an id.
     */
    private static Map<Long, DynamicObject> transIdDataMap(Map<Object, DynamicObject> dataMap){
        if(dataMap == null){
            return new HashMap<>(2);
        }
        return dataMap.values().stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
    }
}
