/*
 * Releases scheduled payment amounts from pay bills. For each release request it deducts the
 * amount from the matching entries of the listed pay bills, newest bill first, and writes a record
 * for each deduction. Entries and bills that reach zero are dropped. It then saves the records and
 * bills and runs the opType operation on the emptied bills, all in one new transaction. The
 * instance keeps the state that releaseAmt builds (deleted pay, entry and source bill collections,
 * per-source-entry released totals, release records), so releaseAmt must run before
 * getDeletedPayEntryIdSet, releaseWriteBackLock, doDelOldPayBills, rollbackReleaseAmt or waitEcTx.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PaymentFillPropBatchHelper;
import kd.fi.cas.business.paysche.bean.ChangeLinkInfo;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class ReleaseAmountService {
    /**
     * Shared by all instances; used for the transaction error, rollback lookups and the wait loop.
     */
    private static Log logger = LogFactory.getLog(ReleaseAmountService.class);
    private List<DynamicObject> payBillList;
    private List<ReleaseAmtInfo> releaseAmtInfoList;
    private Set<Long> deletedPayIdSet;
    private Map<String, Set<Long>> deletedPaySourceBillMap;

    private Set<Long> deletedPayEntryIdSet;

    private PayScheOpType opType;
    private List<ChangeLinkInfo> changedLinkInfoList;

    /**
     * Filled in releaseAmt with one unsaved cas_paysche_record per entry deduction. It is not
     * cleared when the transaction fails, so rollbackReleaseAmt can still restore amounts from it.
     */
    private List<DynamicObject> releaseRecordList;

    /**
     * Holds the e_sourcebillid of every entry that reached zero. It is sent as JSON to the save
     * and delete operations under delPayApplyBillIds.
     */
    private Set<Long> delPayApplyBillIds;

    /**
     * Released total per e_sourcebillentryid, summed over all release infos. For example, two
     * deductions of 30 and 20 from entries with the same source entry give 50. Package-visible and
     * passed to addOperationParams as payScheRelease.
     */
    Map<Long,BigDecimal> releaseEntryAmount = new HashMap<>(16);

    /**
     * Keeps each removed entry object by entry id so that rollbackReleaseAmt can copy it back into
     * its pay bill.
     */
    private final Map<Long,DynamicObject> deletedEntryMap;

    /**
     * The list reference is stored, not copied. The removeIf calls in releaseAmt therefore also
     * shrink the caller's list, and rollbackReleaseAmt only sees the bills left in it.
     */
    public ReleaseAmountService(List<DynamicObject> payBillList, List<ReleaseAmtInfo> releaseAmtInfoList, PayScheOpType opType){
        this.payBillList = payBillList;
        this.releaseAmtInfoList = releaseAmtInfoList;
        this.deletedPayIdSet = new HashSet<>();
        this.deletedPaySourceBillMap = new HashMap<>(payBillList.size());
        this.deletedPayEntryIdSet = new HashSet<>();
        this.changedLinkInfoList = new ArrayList<>();
        this.releaseRecordList = new ArrayList<>();
        this.opType = opType;
        delPayApplyBillIds = new HashSet<>(16);
        deletedEntryMap = new HashMap<>(payBillList.size());
    }

    /**
     * Passes false, so bills left empty are deleted inside the same transaction as the save.
     */
    public void releaseAmt(){
        releaseAmt(false);
    }

    /**
     * Releases the scheduled amounts from the pay bills and saves the changes.
     * @param isDoPay when true, pay bills left without entries are not deleted here
     */
    public void releaseAmt(boolean isDoPay){
        MainEntityType recordType = EntityMetadataCache.getDataEntityType("cas_paysche_record");
        for(ReleaseAmtInfo releaseInfo : releaseAmtInfoList){
            // Remaining amount for this request; it shrinks with each deduction until it reaches
            // zero or the listed entries run out.
            BigDecimal releaseAmt = releaseInfo.getReleaseAmt();
            // newest pay bills are released first
            List<DynamicObject> waitReleasePayBillList = payBillList.stream().filter(o-> releaseInfo.getPayBillIdList()
                .contains(o.getLong("id")))
                .sorted((o1,o2) -> -o1.getDate("createtime").compareTo(o2.getDate("createtime"))).collect(Collectors.toList());
            for(DynamicObject payBill : waitReleasePayBillList){
                long payId = payBill.getLong("id");
                DynamicObject currency = payBill.getDynamicObject("currency");
                DynamicObjectCollection payBillEntryList = payBill.getDynamicObjectCollection("entry");
                // Entries are visited in collection order, and only the ids in the request's entry
                // list are touched.
                for(DynamicObject payEntry : payBillEntryList){
                    long entryId = payEntry.getLong("id");
                    boolean containsEntry = releaseInfo.getPayEntryIdList().contains(entryId);
                    if (!containsEntry){
                        continue;
                    }
                    if(releaseAmt.compareTo(BigDecimal.ZERO)==0){
                        break;
                    }
                    BigDecimal amtBefore = payEntry.getBigDecimal("e_payableamt");
                    BigDecimal currReleaseAmt;
                    // Takes the smaller of the two by absolute value. For example, with 150 to
                    // release and entries payable 100 then 80: the first entry gives 100 and drops
                    // to 0, and 50 remains. The second entry gives 50 and keeps 30, the remainder
                    // becomes 0, and the loop breaks.
                    if(releaseAmt.abs().compareTo(amtBefore.abs())>0){
                        currReleaseAmt = amtBefore;
                    }else{
                        currReleaseAmt = releaseAmt;
                    }
                    long sourceEntryId = payEntry.getLong("e_sourcebillentryid");
                    // The first deduction for a source entry seeds a zero total, so the add below
                    // never meets null.
                    BigDecimal entryAmount = releaseEntryAmount.get(sourceEntryId);
                    if (entryAmount == null) {
                        releaseEntryAmount.put(sourceEntryId, BigDecimal.ZERO);
                    }
                    entryAmount  = releaseEntryAmount.get(sourceEntryId);

                    entryAmount = entryAmount.add(currReleaseAmt);
                    releaseEntryAmount.put(sourceEntryId,entryAmount);
                    releaseAmt = releaseAmt.subtract(currReleaseAmt);
                    BigDecimal amountAfter = amtBefore.subtract(currReleaseAmt);
                    payEntry.set("e_payableamt",amountAfter);
                    DynamicObject releaseRecord = new DynamicObject(recordType);
                    releaseRecord.set("optype", opType.getValue());
                    releaseRecord.set("paybatchid", releaseInfo.getBatchPayId());
                    releaseRecord.set("payscheid",releaseInfo.getPayScheId());
                    releaseRecord.set("payid",payId);
                    releaseRecord.set("payentryid",entryId);
                    releaseRecord.set("currency",currency);
                    releaseRecord.set("payamount",currReleaseAmt);
                    releaseRecord.set("amountbefore",amtBefore);
                    releaseRecord.set("amountafter",amountAfter);
                    releaseRecord.set("createtime",new Date());
                    releaseRecordList.add(releaseRecord);
                    // The break exits only the entry loop of this bill. The remaining older bills
                    // are still visited, but their entries are skipped once nothing is left to
                    // release, so no record is written for them.
                    if(releaseAmt.compareTo(BigDecimal.ZERO)==0){
                        break;
                    }
                }
                // entries with nothing left to pay are removed from the pay bill
                for(DynamicObject entry : payBillEntryList){
                    // Uses compareTo, so a scaled zero such as 0.00 also counts as empty.
                    boolean isDeleted = entry.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0;
                    if(isDeleted){
                        deletedPayEntryIdSet.add(entry.getLong("id"));
                        deletedEntryMap.put(entry.getLong("id"),entry);
                    }
                }

                // Must run before the removeIf below, otherwise the source bill ids of the emptied
                // entries would be lost.
                delPayApplyBillIds.addAll(payBillEntryList.stream()
                        .filter(o -> o.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0)
                        .map(v -> v.getLong("e_sourcebillid"))
                        .collect(Collectors.toSet()));

                payBillEntryList.removeIf(o -> o.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0);
            }
            // pay bills without entries are to be deleted
            deletedPayIdSet.addAll(payBillList.stream().filter(o -> o.getDynamicObjectCollection("entry").size() == 0)
                .map(o -> o.getLong("id")).collect(Collectors.toList()));
            // The source bills of bills that now have no entries are grouped by source bill type,
            // skipping blank types or ids. They are merged into deletedPaySourceBillMap so that
            // releaseWriteBackLock can free their writeback locks.
            Map<String, Set<Long>> deletedSourceBillMap = payBillList.stream().filter(o -> o.getDynamicObjectCollection("entry").size() == 0)
                .filter(o -> EmptyUtil.isNoEmpty(o.getString("sourcebilltype")) && EmptyUtil.isNoEmpty(o.getLong("sourcebillid")))
                .collect(Collectors.groupingBy(o->o.getString("sourcebilltype"),
                    Collectors.mapping(o->o.getLong("sourcebillid"),Collectors.toCollection(HashSet::new))));
            if(deletedSourceBillMap != null && deletedSourceBillMap.size() > 0){
                deletedSourceBillMap.forEach((sourceBillType,sourceBillIdSet) ->{
                    // Merging keeps ids from earlier release infos instead of replacing the set
                    // for the same type.
                    if(deletedPaySourceBillMap.containsKey(sourceBillType) && deletedPaySourceBillMap.get(sourceBillType) != null){
                        deletedPaySourceBillMap.get(sourceBillType).addAll(sourceBillIdSet);
                    }else{
                        deletedPaySourceBillMap.put(sourceBillType,sourceBillIdSet);
                    }
                });
            }
            // Emptied bills leave the list after their ids are collected. This keeps them out of
            // the save below and away from later release infos, whose deletions go through
            // deletedPayIdSet instead.
            payBillList.removeIf(o -> o.getDynamicObjectCollection("entry").size() == 0);
        }
        // Recalculates the remaining bills' derived properties and amounts through
        // PaymentFillPropBatchHelper before they are saved.
        fixPayBillInfo(payBillList);
        // A new transaction, independent of any caller transaction. Records are saved first, then
        // the changed bills through the cas_paybill save operation, then the emptied bills are
        // processed. Any failure rolls all three back.
        try(
            TXHandle tx = TX.requiresNew()){
            try{
                if(releaseRecordList.size() > 0){
                    SaveServiceHelper.save(releaseRecordList.toArray(new DynamicObject[0]));
                }
                if(payBillList.size() > 0){
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isSchePush", "true");
                    option.setVariableValue("strictvalidation", "true");
                    addOperationParams(releaseEntryAmount, option);
                    option.setVariableValue("isStrict", "false");
                    // A back reason is only attached for the BACK and DELETE operation types.
                    if (PayScheOpType.BACK.getValue().equals(opType.getValue())
                            || PayScheOpType.DELETE.getValue().equals(opType.getValue())){
                        option.setVariableValue("backReason", getBackReason());
                    }
                    OperationResult result = OperateServiceHelper.execOperate("save", "cas_paybill",
                            payBillList.toArray(new DynamicObject[0]), option);
                    if (!result.isSuccess()){
                        throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                    }
                }

                // When isDoPay is true the emptied bills are kept in deletedPayIdSet so that the
                // caller can run doDelOldPayBills later.
                if(!deletedPayIdSet.isEmpty() && !isDoPay){
                    OperationResult result = doDelOldPayBills();
                    if (!result.isSuccess()){
                        throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                    }

                }
            }catch (Exception e){
                logger.error(e);
                tx.markRollback();
                // Clearing these sets means a failed run leaves nothing for releaseWriteBackLock
                // or getDeletedPayEntryIdSet to act on. The exception is then rethrown to the
                // caller.
                deletedPayIdSet.clear();
                deletedPaySourceBillMap.clear();
                deletedPayEntryIdSet.clear();
                throw e;
            }

        }
    }

    /**
     * Returns the first release info's reason when it is not blank. Otherwise it returns a
     * localized default, with a different resource key when the operation is delete. Only the
     * first info is read, even when there are several.
     */
    private String getBackReason() {
        if(releaseAmtInfoList != null){
            ReleaseAmtInfo releaseAmtInfo = releaseAmtInfoList.get(0);
            if (releaseAmtInfo != null && !StringUtils.isBlank(releaseAmtInfo.getBackReason())) {
                return releaseAmtInfo.getBackReason();
            }
        }
        String reason = ResManager.loadKDString("\u6392\u7a0b\u5355\u9000\u5355", "ReleaseAmountService_01", "fi-cas-business");
        if ("delete".equals(opType.getOp())) {
            reason = ResManager.loadKDString("\u6392\u7a0b\u5355\u5220\u9664", "ReleaseAmountService_02", "fi-cas-business");
        }
        return reason;
    }

    public List<ChangeLinkInfo> getChangedLinkInfoList(){
        return changedLinkInfoList;
    }

    public Set<Long> getDeletedPayEntryIdSet(){
        return deletedPayEntryIdSet;
    }

    /**
     * Distinct non-null schedule ids across all release infos; requests without a schedule id are
     * skipped.
     */
    public Set<Long> getReleaseAmountPayScheIdSet(){
        return releaseAmtInfoList.stream().map(ReleaseAmtInfo::getPayScheId).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private void fixPayBillInfo(List<DynamicObject> payBillList) {
        PaymentFillPropBatchHelper.fillProp(payBillList, false);
        for (DynamicObject payBill : payBillList) {
            PaymentFillPropBatchHelper.calculateAmt(payBill, Boolean.valueOf(false), Boolean.valueOf(true));
        }
    }

    /**
     * Does nothing when no amount was released, so none of these four variables are set in that
     * case. The released totals are sent as a JSON object keyed by source entry id.
     */
    private void addOperationParams(Map<Long, BigDecimal> releaseEntryAmount, OperateOption option) {
        if(releaseEntryAmount.size() <= 0){
            return;
        }
        String releaseEntry = JSONObject.toJSONString(releaseEntryAmount);

        String delPayAllyBillIdStr = JSONObject.toJSONString(delPayApplyBillIds);

        option.setVariableValue("isPayScheBack", "true");
        option.setVariableValue("payScheRelease", releaseEntry);
        option.setVariableValue("payScheOPType", opType.getOp());
        option.setVariableValue("delPayApplyBillIds", delPayAllyBillIdStr);
    }

    /**
     * Runs the schedule operation on the pay bills that have no entries left.
     */
    public OperationResult doDelOldPayBills(){
        // With no emptied bills, a successful empty result is returned and no operation runs.
        if(deletedPayIdSet.isEmpty()){
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("strictvalidation", "true");
        option.setVariableValue("isdelbypaysche", "true");
        option.setVariableValue("entityname", "cas_paybill");
        option.setVariableValue("dealbypsd", "y");
        addOperationParams(releaseEntryAmount, option);
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("reason", this.getBackReason());
        // The operation key comes from opType, so the same call deletes or returns the bills
        // depending on the operation type. The released totals and the reason go along as option
        // variables.
        return OperateServiceHelper.execOperate(opType.getOp(), "cas_paybill", deletedPayIdSet.toArray(), option);
    }
    public void releaseWriteBackLock() {
        // Releases the writeback mutex for each source bill id, grouped by source bill type.
        // Errors are only logged, so a failed release never reaches the caller.
        if(deletedPaySourceBillMap != null && deletedPaySourceBillMap.size() > 0){
            try{
                deletedPaySourceBillMap.forEach((sourceBillType,sourceIdSet) ->{
                    MutexServiceHelper.batchRelease(sourceIdSet.stream().map(id -> id + "").collect(Collectors.toList()),
                        "writeback",sourceBillType,"writeback");
                });
            }catch (Exception e){
                logger.error("ReleaseAmountService releaseWriteBackLock error!",e);
            }
        }
    }
    /**
     * Restores each touched entry's payable amount in memory from the release records, then saves
     * the bills directly with SaveServiceHelper rather than through the save operation.
     */
    public void rollbackReleaseAmt() {
        if(releaseRecordList.isEmpty()){
            return;
        }
        Map<Long, List<DynamicObject>> recordGroupByPayBill = releaseRecordList.stream().collect(Collectors.groupingBy(r -> r.getLong("payid")));
        List<DynamicObject> rollbackPayBillList = new ArrayList<>(recordGroupByPayBill.size());
        for(Map.Entry<Long, List<DynamicObject>> recordEn : recordGroupByPayBill.entrySet()){
            // Bills removed from payBillList during the release are not found here, so they are
            // only logged and skipped.
            Optional<DynamicObject> payBillOp = payBillList.stream().filter(p -> p.getLong("id") == recordEn.getKey()).findFirst();
            if(!payBillOp.isPresent()){
                logger.info("rollbackReleaseAmt can not find paybill: {}",recordEn.getKey());
                continue;
            }
            DynamicObject payBill = payBillOp.get();
            DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
            List<DynamicObject> recordList = recordEn.getValue();
            // Records are applied newest first, so the earliest record of an entry sets its
            // original amount last.
            for(int i = recordList.size() - 1; i >= 0; i--){
                DynamicObject record = recordList.get(i);
                Optional<DynamicObject> entryOp = entryList.stream().filter(payEntry -> record.getLong("payentryid") == payEntry.getLong("id")).findFirst();
                if(entryOp.isPresent()){
                    entryOp.get().set("e_payableamt", record.getBigDecimal("amountbefore"));
                }else{
                    // the entry was removed during the release, so it is added back
                    DynamicObject reEntry = deletedEntryMap.get(record.getLong("payentryid"));
                    if(reEntry != null){
                        // Every property of the removed entry is copied into a new entry, and then
                        // the payable amount is reset to its value before the release.
                        DynamicObject newEntry = entryList.addNew();
                        for(IDataEntityProperty property : reEntry.getDataEntityType().getProperties()){
                            newEntry.set(property,reEntry.get(property));
                        }
                        newEntry.set("e_payableamt",record.getBigDecimal("amountbefore"));
                    }
                }
            }
            rollbackPayBillList.add(payBill);
        }
        // Bill totals are recalculated from the restored entries before saving, as in releaseAmt.
        fixPayBillInfo(rollbackPayBillList);
        SaveServiceHelper.save(rollbackPayBillList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns at once if none of the bill ids is locked by a transaction. Otherwise it polls every
     * 50 ms for at most 200 rounds, about 10 seconds, and returns quietly even if the bills are
     * still locked.
     */
    public void waitEcTx() {
        if(payBillList.isEmpty()){
            return;
        }
        List<String> payIds = payBillList.stream().map(p -> p.getString("id")).filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        List<String> lockedIds = TxCheckUtil.getLocked(payIds);
        if(!EmptyUtil.isNoEmpty(lockedIds)){
            return;
        }
        // polls until the pay bills are no longer locked by a transaction, at most 200 times
        for(int i = 0;i < 200;i++){
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                logger.error("waitEcTx error!",e);
            }
            List<String> lockedPayIds = TxCheckUtil.getLocked(payIds);
            if(EmptyUtil.isEmpty(lockedPayIds)){
                return;
            }
        }
    }
}
