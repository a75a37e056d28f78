/*
 * Turns bills into write-back tasks for a source bill type and hands them to WriteBackTaskHelper
 * as real-time tasks, as batch write-backs, or as validation runs whose outcome is reduced to a
 * message. Every path builds a parameter map with isNew and info (the bill), and most also add
 * operate; the consumer reads these values. The validation paths also add payment-schedule
 * parameters taken from the operate option. Results become text by keeping the first five error
 * messages of an OperationResult, or the string form of anything else. The class is used through
 * one shared instance.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;

public class WriteBackServiceImpl implements IWriteBackService {
    /**
     * Holder class: the instance is created when getInstance first touches it, and class
     * initialisation makes that creation happen once.
     */
    static final class Singleton {
        private static WriteBackServiceImpl instance = new WriteBackServiceImpl();
    }
    private static final Log logger = LogFactory.getLog(WriteBackServiceImpl.class);

    public static WriteBackServiceImpl getInstance() {
        return Singleton.instance;
    }

    @Override
    public <T extends WriteBackTaskConsumer> void write(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source) {
        Map<String, Object> param = new HashMap<>(1);
        param.put("isNew", true);
        // An empty bill, operation or source type makes this a silent no-op, so callers get no
        // signal that nothing was queued.
        if (EmptyUtil.isEmpty(bill) || EmptyUtil.isEmpty(op) || EmptyUtil.isEmpty(source)) {
            return;
        }
        param.put("operate", op.getValue());
        param.put("info", bill);
        WriteBackTaskHelper.addRealtimeTask(bill, source, op, consumer, param);
    }

    @Override
    public <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum op, Class<T> consumer) {
        batchWrite(bills, op, consumer, null);
    }

    @Override
    public <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum op, Class<T> consumer, Map<String, Object> paramMap) {
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(10);
        // Bills without a source bill type are skipped, and the cast requires a Long primary key.
        for(DynamicObject bill : bills){
            String sourceBillType = bill.getString("sourcebilltype");
            if(StringUtils.isNotBlank(sourceBillType)){
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) bill.getPkValue());
                taskInfo.setDataEntity(bill.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourceBillType);
                Map<String, Object> param = new HashMap<>(4);
                param.put("isNew",true);
                param.put("operate",op.getValue());
                param.put("info",bill);
                /*附加自定义参数*/
                if(paramMap!=null) {
                	param.putAll(paramMap);
                }
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
        }
        if(!taskInfos.isEmpty()){
            WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, op, consumer);
        }
    }

    /**
     * 回写校验
     * @return 失败时，返回错误信息
     */
    @Override
    public <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source) {
        // These overloads default isNew to true and option to null; a null option leaves the
        // payment-schedule parameters at their defaults.
        return this.validate(bill, op, consumer, source, true, null);
    }

    @Override
    public <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source, OperateOption option) {
        return this.validate(bill, op, consumer, source, true, option);
    }

    @Override
    public <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source, boolean isNew) {
        return this.validate(bill, op, consumer, source, isNew, null);
    }

    /**
     * 回写校验
     *
     * @param bill      单据信息
     * @param op        单据操作
     * @param consumer  消费对象
     * @param source    源单类型
     * @param isNew 是否新增方案下查询
     * @param option    操作选项
     * @return 失败时，返回为错误信息
     */
    @Override
    public <T extends WriteBackTaskConsumer> String validate(DynamicObject bill, WriteBackOperateEnum op, Class<T> consumer, String source, boolean isNew, OperateOption option) {
    	Map<String, Object> param = new HashMap<>(1);
        param.put("isNew", isNew);
        // Returns null for empty input, meaning no validation error. A non-null return is always a
        // non-empty error text.
        if (EmptyUtil.isEmpty(bill) || EmptyUtil.isEmpty(op) || EmptyUtil.isEmpty(source)) {
            return null;
        }
        param.put("operate", op.getValue());
        param.put("info", bill);
        setPayScheCustomParams(option, param);
        String message = "";
        try {
            Object obj = WriteBackTaskHelper.addRealtimeTask(bill, source, op, consumer, param);
            if(CasHelper.isEmpty(obj)) {
                return null;
            }
            if (obj instanceof OperationResult) {
                OperationResult operationResult = (OperationResult)obj;
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder buf = new StringBuilder();
                int len = allErrorOrValidateInfo.size();
                // Only the first five messages are joined, with no separator. With seven errors,
                // messages 0 to 4 are returned and the rest are dropped.
                for (int i = 0; i < 5 && i < len; i++) {
                    buf.append(allErrorOrValidateInfo.get(i).getMessage());
                }
                message = buf.toString();
            }else {
                message = String.valueOf(obj);
            }
        } catch (KDBizException e) {
            message = EmptyUtil.isNoEmpty(e.getMessage()) ? e.getMessage() : String.valueOf(e);
        } catch (Exception e) {
            message = EmptyUtil.isNoEmpty(e.getMessage()) ? e.getMessage() : String.valueOf(e);
        }
        if(EmptyUtil.isNoEmpty(message)) {
            return message;
        }
        return null;
    }


    /**
     * 批量回写前校验，使用传入的回写任务消费者进行校验
     * @param bills：回写单据
     * @param op：回写操作类型
     * @param sourceBillType：源单据类型
     * @param consumer：回写任务消费者
     * @param option：操作选项
     * @return：校验消息Map，key为单据ID，value为该单据的校验消息
     */
    public Map<Long, String> batchValidateByConfig(DynamicObject[] bills, WriteBackOperateEnum op, String sourceBillType, WriteBackTaskConsumer consumer, OperateOption option) {
        // Invalid input yields an empty map rather than an error, which reads as every bill
        // passing.
        if (EmptyUtil.isEmpty(bills) || op == null || EmptyUtil.isEmpty(sourceBillType) || consumer == null) {
            return new HashMap<>(2);
        }
        List<WriteBackTask> tasks = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("isNew", true);
            customParams.put("info", bill);
            customParams.put("operate", op.getValue());
            setPayScheCustomParams(option, customParams);
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(bill.getPkValue());
            String targetEntity = bill.getDataEntityType().getName();
            task.setEntityKey(targetEntity);
            task.setSourceEntityKey(sourceBillType);
            task.setOperation(op);
            task.setCustomParams(customParams);
            // Tasks carry the class of the passed consumer instance, while the instance itself is
            // what runs them below.
            Class<? extends WriteBackTaskConsumer> aClass = consumer.getClass();
            task.setConsumer((Class) aClass);
            task.setConsumerString(aClass.getName());
            tasks.add(task);
        }
        // The first task decides the mode for all bills; it exists because bills was checked to be
        // non-empty. In batch mode any message fails the whole call with a KDBizException, and
        // success returns an empty map.
        if (consumer.isBatchWriteBack(tasks.get(0))) {
            Object result = WriteBackTaskHelper.batchWriteBack(tasks, consumer);
            String message = parseMessage(result);
            if (EmptyUtil.isNoEmpty(message)) {
                throw new KDBizException(message);
            }
            return new HashMap<>(2);
        } else {
            Map<Long, String> messages = new HashMap<>(tasks.size());
            // In single mode each bill is validated on its own. A thrown exception is logged and
            // stored as that bill's message, so one failure does not stop the rest. Bills without
            // a message are absent from the map.
            for (WriteBackTask task : tasks) {
                try {
                    Object result = consumer.consumeTask(task);
                    String message = parseMessage(result);
                    if (EmptyUtil.isNoEmpty(message)) {
                        messages.put((Long) task.getBillPk(), message);
                    }
                } catch (Exception e) {
                    logger.error("batchValidate single error", e);
                    messages.put((Long) task.getBillPk(), e.getMessage());
                }
            }
            return messages;
        }
    }


    /**
     * 按源单类型分组批量回写
     */
    public void payBillBatchWriteBackByConfig(DynamicObject[] bills, WriteBackOperateEnum op, WriteBackTaskConsumer consumer, Map<String, Object> params) {
        // Bills are grouped by source bill type, and each group is written back in one helper
        // call. Bills with an empty source type are ignored. Example: types A, A and B give two
        // calls, the first with two bills.
        Map<String, List<DynamicObject>> payBillMap = Arrays.stream(bills).filter(b -> EmptyUtil.isNoEmpty(b.getString("sourcebilltype"))).collect(Collectors.groupingBy(b -> b.getString("sourcebilltype")));
        for(Map.Entry<String, List<DynamicObject>> payEntry : payBillMap.entrySet()){
            String sourceBillType = payEntry.getKey();
            List<DynamicObject> payBills = payEntry.getValue();
            WriteBackTaskHelper.batchWriteBackByConfig(payBills.toArray(new DynamicObject[0]), consumer, sourceBillType, op, params);
        }
    }

    /**
     * 批量回写核心方法
     * @param bills 单据
     * @param op 操作 {@link WriteBackOperateEnum}
     * @param consumer 回写消费类
     * @param sourceBillType 源单类型
     */
    public <T extends WriteBackTaskConsumer, R> R batchWriteBack(List<DynamicObject> bills, WriteBackOperateEnum op, Class<T> consumer, String sourceBillType) {
        // Returns null without building tasks on empty input. The result type R is chosen by the
        // caller and is not checked here.
        if (EmptyUtil.isEmpty(bills) || EmptyUtil.isEmpty(op) || EmptyUtil.isEmpty(sourceBillType)) {
            return null;
        }
        List<WriteBackTask> taskList = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // Unlike the other paths, no operate entry is put in the parameters; the operation
            // travels only on the task. The primary key is read from the id field.
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("isNew", true);
            customParams.put("info", bill);
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(bill.getLong("id"));
            task.setEntityKey(bill.getDataEntityType().getName());
            task.setSourceEntityKey(sourceBillType);
            task.setOperation(op);
            task.setConsumer(consumer);
            task.setCustomParams(customParams);
            taskList.add(task);
        }
        return WriteBackTaskHelper.batchWriteBack(taskList);
    }

    /**
     * 根据回写任务执行结果，获取对应的校验消息
     * @param result：回写任务执行结果
     * @return：校验消息
     */
    private String parseMessage(Object result) {
        // Results that CasHelper reports as empty map to null, which callers read as no message.
        if(CasHelper.isEmpty(result)) {
            return null;
        }
        if (result instanceof OperationResult) {
            OperationResult operationResult = (OperationResult) result;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            StringBuilder buf = new StringBuilder();
            int len = allErrorOrValidateInfo.size();
            for (int i = 0; i < 5 && i < len; i++) {
                buf.append(allErrorOrValidateInfo.get(i).getMessage());
            }
            return buf.toString();
        } else {
            return String.valueOf(result);
        }
    }

    /**
     * 设置回写自定义参数
     */
    private void setPayScheCustomParams(OperateOption option, Map<String, Object> customParams) {
        // Defaults are written first so the four keys are always present. They are replaced only
        // when the option holds isPayScheBack equal to the string true, and then the other three
        // values are copied even if the option lacks them.
        customParams.put("isPayScheBack", "false");
        customParams.put("payScheRelease", "");
        customParams.put("payScheOPType", "");
        customParams.put("delPayApplyBillIds", "");
        if(option != null && option.containsVariable("isPayScheBack") && "true".equals(option.getVariableValue("isPayScheBack"))){
            customParams.put("isPayScheBack", "true");
            customParams.put("payScheRelease", option.getVariableValue("payScheRelease"));
            customParams.put("payScheOPType", option.getVariableValue("payScheOPType"));
            customParams.put("delPayApplyBillIds", option.getVariableValue("delPayApplyBillIds"));
        }
    }

}
