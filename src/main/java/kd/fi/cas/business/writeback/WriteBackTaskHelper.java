/*
 * Runs write-back tasks that apply a business bill's effect to another source entity. Entry points
 * build WriteBackTask objects from bills or WriteBackTaskInfo items and first publish the bills'
 * source-bill ids to the fpm queue; that publish happens only inside a transaction, and its errors
 * are logged and swallowed. Each task set then either registers an asynchronous
 * "BatchWriteBackTxService" through ECGlobalSession, or runs synchronously on a consumer instance
 * created by reflection, through consumeTask or consumeTaskList. Synchronous paths gather success
 * and failure pairs and pass them in a finally block to insertWriteBackLog, which writes log rows
 * on a pooled thread. Consumer failures are rethrown, so the caller's operation still fails.
 */
package kd.fi.cas.business.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.helper.log.LogORMHelper;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.entity.wirteback.WriteBackTaskLog;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * 反写任务辅助类
 *
 */
public class WriteBackTaskHelper {
    /**
     * Shared by every static method, including the log-building lambdas that run on pool threads.
     */
    private static final Log logger = LogFactory.getLog(WriteBackTaskHelper.class);

    /**
     * 添加实时反写任务，同步执行，WriteBackConfigInvoker反向调用配置信息进行反写
     *
     * @param bill          业务单据
     * @param sourceEntity  被反写对象
     * @param operation     操作
     */
    @Deprecated
    public static <T extends WriteBackTaskConsumer> void addRealtimeTask(DynamicObject bill, String sourceEntity,
                                                                         WriteBackOperateEnum operation) {
        // Uses WriteBackConfigInvoker as the consumer and discards the result returned by the
        // overload.
        addRealtimeTask(bill, sourceEntity, operation, WriteBackConfigInvoker.class);
    }

    /**
     * 添加实时反写任务，同步执行
     *
     * @param bill          业务单据
     * @param sourceEntity  被反写对象
     * @param operation     操作
     * @param taskConsumer  任务实现类
     */
    @SdkDeprecated
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntity,
                                                                           WriteBackOperateEnum operation, Class<T> taskConsumer) {
        // Passes a new mutable HashMap because the five-argument overload writes the "operate" key
        // into params.
        return addRealtimeTask(bill, sourceEntity, operation, taskConsumer, new HashMap<>());
    }

    /**
     * 添加实时反写任务，同步执行
     *
     * @param bill          业务单据
     * @param sourceEntity  被反写对象
     * @param operation     操作
     * @param taskConsumer  任务实现类
     * @param params        业务参数
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTask(DynamicObject bill, String sourceEntity,
                                                                           WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String, Object> params) {
        // Wraps the single task in a list so the ap_settle branch can hand it to TxServiceParam in
        // the same shape the batch path uses.
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        WriteBackTask task = new WriteBackTask();
        // The primary key must be a Long; any other key type fails this cast with
        // ClassCastException.
        task.setBillPk((Long) bill.getPkValue());
        String entityName = bill.getDataEntityType().getName();
        task.setEntityKey(entityName);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        // Mutates the caller's map, so after the call it also holds "operate" set to
        // operation.getValue(). A null params map throws NullPointerException here.
        params.put("operate", operation.getValue());
        task.setCustomParams(params);
        task.setConsumerString(taskConsumer.getName());
        writeBackTaskList.add(task);
        WriteBackTaskConsumer consumerInstance = null;

        //同步来源单据信息到fpm
        try {
            // Only cas_agentpaybill, cas_paybill and cas_recbill contribute ids; other entities
            // leave the map empty. The try block keeps a sync failure from blocking the
            // write-back.
            Map<String, List<Long>> sourceBillInfo = new HashMap<>(8);
            fillSourceInfoMap(sourceBillInfo, entityName, Collections.singletonList(bill));
            fpmCollectSync(sourceBillInfo);
        } catch (Exception e) {
            logger.error(e);
        }


        //应收应付结算通过最终一致性事务异步反写，注册后直接返回
        if("ap_settle".equals(task.getSourceEntityKey())){
            List<String> billIdList = writeBackTaskList.stream()
                    .map(writeBackTask -> writeBackTask.getBillPk().toString())
                    .collect(Collectors.toList());
            TxServiceParam txParam = new TxServiceParam();
            txParam.setWriteBackTaskList(writeBackTaskList);
            // If a transaction is already open, the session is registered within it. Otherwise the
            // registration runs inside a fresh requiresNew transaction that the try-with-resources
            // closes.
            boolean hasTransaction = TX.inTX();
            if (hasTransaction) {
                ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                ECGlobalSession.setBusinessType("batchwrite");
                ECGlobalSession.setBusinessInfo(billIdList);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", txParam, sourceEntity, "");
            } else {
                try (TXHandle tx = TX.requiresNew()) {
                    ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                    ECGlobalSession.setBusinessType("batchwrite");
                    ECGlobalSession.setBusinessInfo(billIdList);
                    ECGlobalSession.setAsync(true);
                    ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", txParam, sourceEntity, "");
                }
            }
            logger.info("ap_settle-应收应付结算接口最终一致性完成注册,billIdList :{},operate:{}", billIdList, operation.getValue());
            return null;
        }
        try {
            // The consumer class needs an accessible no-argument constructor. Reflection errors
            // are rethrown unchecked, before any log list exists, so no log row is written.
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(10);
        List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(10);
        try {
            // The bare rethrow below compiles because consumeTask declares no checked exception.
            // On either outcome exactly one pair lands in one of the two lists.
            Object result = consumerInstance.consumeTask(task);
            successTaskList.add(Pair.of(task, result));
            return result;
        } catch (Exception e) {
            logger.error("反写失败", e);
            errorTaskList.add(Pair.of(task, e));
            throw e;
        } finally {
            // Runs on success and on failure alike. The log insert itself is asynchronous, so the
            // caller does not wait for it.
            insertWriteBackLog(successTaskList, errorTaskList);
        }
    }

    /**
     * Groups source-bill ids by source bill type. Two paybills of type "X" with source ids 11 and
     * 12 give {"X": [11, 12]}. Bills are skipped when the entity has no mapped fields, when the
     * type is empty, or when the id is 0. Duplicate ids are kept, and the map is filled in place.
     */
    private static void fillSourceInfoMap(Map<String, List<Long>> sourceBillInfo, String entityName, List<DynamicObject> dataList) {
        for (DynamicObject data : dataList) {
            String sourceTypeProp = getSourceTypeKey(entityName);
            String sourceIdProp = getSourceIdKey(entityName);
            if (sourceTypeProp == null || sourceIdProp == null) {
                continue;
            }

            String sourceBillType = data.getString(sourceTypeProp);
            long sourceId = data.getLong(sourceIdProp);

            if(EmptyUtil.isEmpty(sourceBillType) || sourceId == 0L ){
                continue;
            }
            List<Long> sourceIdList = sourceBillInfo.computeIfAbsent(sourceBillType, key -> new ArrayList<>(10));
            sourceIdList.add(sourceId);
        }
    }

    /**
     * All three supported entities keep the type in the same field. Null tells callers to skip the
     * entity.
     */
    private static String getSourceTypeKey(String entityName){

        if ("cas_agentpaybill".equals(entityName)) {
            return "sourcebilltype";
        } else if ("cas_paybill".equals(entityName)) {
            return "sourcebilltype";
        } else if ("cas_recbill".equals(entityName)) {
            return "sourcebilltype";
        }
        return null;

    }

    /**
     * cas_agentpaybill reads its id from hsourcebillid, while the other two use sourcebillid. Null
     * for any other entity means skip.
     */
    private static String getSourceIdKey (String entityName){

        if ("cas_agentpaybill".equals(entityName)) {
            return "hsourcebillid";
        } else if ("cas_paybill".equals(entityName)) {
            return "sourcebillid";
        } else if ("cas_recbill".equals(entityName)) {
            return "sourcebillid";
        }
        return null;
    }

    /**
     * Outside a transaction nothing is sent. Inside one, the message is published even when the
     * map is empty. Publish errors are logged and never propagate.
     */
    private static void fpmCollectSync(Map<String, List<Long>> sourceBillInfo){

        //同步来源单据信息到fpm，仅在事务内发送
        if (TX.inTX()) {
            MessagePublisher publisher = null;
            try {
                // The publisher is created per call on the TMC route for queue "fpm.fpm_queue" and
                // is always closed in finally.
                publisher = MQFactory.get().createSimplePublisher(DBRouteConst.TMC.getRouteKey(), "fpm.fpm_queue");

                Map<String, Object> billInfoMap = new HashMap<>(8);
                // Copies into a Map<String, Object> so the id lists fit the message payload's
                // value type.
                billInfoMap.putAll(sourceBillInfo);
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("businesstype", "smart_collect_sync_data");
                paramMap.put("__OPERATE_KEY", "__CAS_WRITEBACK");
                paramMap.put("__OPERATE_NAME", "__CAS_WRITEBACK");
                paramMap.put("billInfoMap", billInfoMap);
                publisher.publish(paramMap);
            } catch (Exception e) {
                logger.error("fpmCollectSync失败", e);
            } finally {
                if (publisher != null) {
                    publisher.close();
                }
            }
        }
    }

    /**
     * 批量添加同一反写对象、操作的同步实时反写任务
     *
     * @param writeBackTaskInfoList 任务信息
     * @param operation             操作类型
     * @param taskConsumer          实现类
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTaskList(List<WriteBackTaskInfo> writeBackTaskInfoList,
                                                                                    WriteBackOperateEnum operation,
                                                                                    Class<T> taskConsumer) {
        // A null or empty list returns null at once. Every other path also ends by returning null,
        // so results reach only the log.
        if (null == writeBackTaskInfoList || writeBackTaskInfoList.size() == 0) {
            return null;
        }
        List<WriteBackTask> writeBackTaskList = new ArrayList<>(10);
        for (WriteBackTaskInfo writeBackTaskInfo : writeBackTaskInfoList) {
            // These tasks carry the consumer only as its class name. The instance used below is
            // created from taskConsumer directly.
            WriteBackTask task = new WriteBackTask();
            task.setBillPk(writeBackTaskInfo.getBillId());
            task.setEntityKey(writeBackTaskInfo.getDataEntity());
            task.setSourceEntityKey(writeBackTaskInfo.getSourceEntity());
            task.setOperation(operation);
            task.setConsumerString(taskConsumer.getName());
            task.setCustomParams(writeBackTaskInfo.getParam());

            // The pay-schedule fields are added only when the info has a param map; a null param
            // is left alone.
            if (writeBackTaskInfo.getParam() != null) {
                Map<String, Object> param = writeBackTaskInfo.getParam();
                param.put("payScheRelease", writeBackTaskInfo.getPayScheRelease());
                param.put("isPayScheBack", writeBackTaskInfo.getIsPayScheBack());
                param.put("payScheOPType", writeBackTaskInfo.getPayScheOPType());
                param.put("delPayApplyBillIds", writeBackTaskInfo.getDelPayApplyBillIds());
            }
            writeBackTaskList.add(task);
        }

        //同步来源单据信息到fpm
        try {
            Map<String, List<Long>> sourceBillInfo = new HashMap<>(8);
            // Groups by data entity so the source field names are looked up once per entity.
            Map<String, List<WriteBackTaskInfo>> taskMap = writeBackTaskInfoList.stream().collect(Collectors.groupingBy(WriteBackTaskInfo::getDataEntity));
            for (Map.Entry<String, List<WriteBackTaskInfo>> taskEntry : taskMap.entrySet()) {
                String entityName = taskEntry.getKey();
                String sourceTypeProp = getSourceTypeKey(entityName);
                String sourceIdProp = getSourceIdKey(entityName);
                if (sourceTypeProp == null || sourceIdProp == null) {
                    continue;
                }
                // Prefers bills that callers passed under the "info" param key. If at least one
                // task in the group has one, only those bills are used and the rest are not
                // reloaded.
                List<DynamicObject> currBillList = taskEntry.getValue().stream().filter(taskInfo -> !CollectionUtils.isEmpty(taskInfo.getParam()))
                        .map(taskInfo -> taskInfo.getParam().get("info")).filter((Objects::nonNull)).map(info -> {
                            return (DynamicObject) info;
                        }).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(currBillList)) {
                    //没有带参数的时候重新查询
                    Object[] idArr = taskEntry.getValue().stream().map(WriteBackTaskInfo::getBillId).distinct().toArray();
                    DynamicObject[] sourceList = BusinessDataServiceHelper.load(entityName, String.join(",", sourceIdProp, sourceTypeProp),
                            new QFilter[]{new QFilter("id", "in", idArr)});

                    currBillList = Arrays.asList(sourceList);
                }

                fillSourceInfoMap(sourceBillInfo, entityName, currBillList);
            }

            fpmCollectSync(sourceBillInfo);
        } catch (Exception e) {
            logger.error(e);
        }

        // Reads the enabled whitelist entry from cas_extend_config. Its configvalue must be a JSON
        // array of strings, so ["a","b"] yields a whitelist of a and b. With no entry the
        // whitelist stays null and every group runs synchronously.
        QFilter payWriteNumber = new QFilter("number", "=", "fi.cas.writeback.whitelist");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue",
                new QFilter[]{payWriteNumber, enable});
        List<String> whiteList = null;
        if (null != payWriteConfig) {
            String configvalue = payWriteConfig.getString("configvalue");
            whiteList = JSON.parseArray(configvalue, String.class);
        }
        // Each source entity forms its own group, and groupingBy gives no iteration order. An
        // exception in one group ends the forEach, so groups already handled stay done and later
        // ones never run.
        Map<String, List<WriteBackTask>> taskListMap = writeBackTaskList.stream().collect(Collectors.groupingBy(WriteBackTask::getSourceEntityKey));
        List<String> finalWhiteList = whiteList;
        taskListMap.forEach((sourceEntity, writeTaskList) -> {
            // A group goes asynchronous only when the whitelist is non-empty, contains the entity,
            // and the operation value is not "delete"; deletes always run synchronously. Example:
            // whitelist [a] with operation "audit" sends group a asynchronous and runs group b
            // synchronously.
            if (CasHelper.isNotEmpty(finalWhiteList) && finalWhiteList.contains(sourceEntity) && !operation.getValue().equals("delete")) {
                //白名单内的反写对象注册最终一致性事务异步反写
                TxServiceParam txParam = new TxServiceParam();
                txParam.setWriteBackTaskList(writeTaskList);
                // Unlike addRealtimeTask, this begins the session in whatever transaction context
                // the caller has, without opening a new one.
                ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
                List<String> billIdList = writeTaskList.stream().map(writeBackTask -> writeBackTask.getBillPk().toString())
                        .collect(Collectors.toList());
                ECGlobalSession.setBusinessType("batchwrite");
                ECGlobalSession.setBusinessInfo(billIdList);
                ECGlobalSession.setAsync(true);
                ECGlobalSession.register("fi", "cas", "BatchWriteBackTxService", txParam, sourceEntity, "");
            } else {
                List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(10);
                List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(10);
                WriteBackTaskConsumer consumerInstance = null;
                try {
                    // A new consumer instance is created for each synchronous group.
                    consumerInstance = taskConsumer.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                try {
                    // The first task of the group decides the mode for the whole group.
                    if (consumerInstance.isBatchWriteBack(writeTaskList.get(0))) {
                        try {
                            Object result = consumerInstance.consumeTaskList(writeTaskList);
                            // The single batch result is paired with every task, so each log row
                            // carries the same message.
                            List<Pair<WriteBackTask, Object>> taskResultList = writeTaskList.stream()
                                    .map(taskItem -> Pair.of(taskItem, result)).collect(Collectors.toList());
                            successTaskList.addAll(taskResultList);
                        } catch (Exception e) {
                            List<Pair<WriteBackTask, Exception>> errList =
                                    writeTaskList.stream().map(taskItem -> Pair.of(taskItem, e)).collect(Collectors.toList());
                            errorTaskList.addAll(errList);
                            throw e;
                        }
                    } else {
                        // Stops at the first failing task. Tasks after it neither run nor get a
                        // log row.
                        for (WriteBackTask task : writeTaskList) {
                            try {
                                Object result = consumerInstance.consumeTask(task);
                                successTaskList.add(Pair.of(task, result));
                            } catch (Exception e) {
                                errorTaskList.add(Pair.of(task, e));
                                throw e;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rethrows unchanged; the block exists so the finally below always logs this
                    // group's outcome.
                    throw e;
                } finally {
                    insertWriteBackLog(successTaskList, errorTaskList);
                }
            }
        });
        return null;
    }

    /**
     * Builds one log record per pair on a pool thread that carries the request context, then
     * inserts them in one call. A pair whose record fails to build is logged and skipped. Insert
     * errors are only logged and never reach the caller. The lists are read later on another
     * thread, so callers must not reuse them after this call; every caller here passes fresh
     * lists.
     */
    public static void insertWriteBackLog(List<Pair<WriteBackTask, Object>> successTaskList, List<Pair<WriteBackTask, Exception>> errorTaskList) {
        ThreadPools.executeOnceIncludeRequestContext("WriteBackTaskLog", () -> {
            List<DynamicObject> writeBackRecordList = new ArrayList<>(10);
            if (EmptyUtil.isNoEmpty(successTaskList)) {
                successTaskList.forEach(taskPair -> {
                    try {
                        DynamicObject log = processSuccessWriteBackLog(taskPair.getLeft(), taskPair.getRight());
                        writeBackRecordList.add(log);
                    } catch (Exception e1) {
                        logger.error("processSuccessWriteBackList error", e1);
                    }
                });
            }
            if (EmptyUtil.isNoEmpty(errorTaskList)) {
                errorTaskList.forEach(taskPair -> {
                    try {
                        DynamicObject log = processFailWriteBackLog(taskPair.getLeft(), taskPair.getRight());
                        writeBackRecordList.add(log);
                    } catch (Exception e1) {
                        logger.error("processErrorWriteBackList error", e1);
                    }
                });
            }
            if (EmptyUtil.isNoEmpty(writeBackRecordList)) {
                try {
                    LogORMHelper.insertLog(writeBackRecordList);
                } catch (Exception e1) {
                    logger.error("[WriteBackTask]LogORMHelper插入数据异常!", e1);
                }
            }
        });
    }

    /**
     * Marks the log as successful with result "1". The result is stored as JSON in the exception
     * field. An empty or null result stores null, and if serialization throws, that exception's
     * message is stored instead.
     */
    public static DynamicObject processSuccessWriteBackLog(WriteBackTask task, Object result) {
        WriteBackTaskLog log = task.toLog();
        log.setLastExecuteTime(new Date());
        log.setResult("1");
        String message;
        try {
            if (result instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) result;
                message = JSONObject.toJSONString(operationResult);
            } else {
                message = EmptyUtil.isNoEmpty(result) ? JSONObject.toJSONString(result) : null;
            }
        } catch (Exception e) {
            message = e.getMessage();
        }
        logger.info("[WriteBackTask]反写返回信息:{}", message);
        log.setException(message);
        return log.toNewDynamicObject();
    }

    /**
     * Marks the log as failed with result "0". The stored text is the exception message followed
     * by the request trace id, e.g. "timeout(traceId:t1)"; a null message shows as
     * "null(traceId:t1)".
     */
    public static DynamicObject processFailWriteBackLog(WriteBackTask task, Exception exc) {
        WriteBackTaskLog log = task.toLog();
        log.setLastExecuteTime(new Date());
        log.setResult("0");
        String message = exc.getMessage();
        logger.error("[WriteBackTask]反写异常", exc);
        log.setException(message + "(traceId:" + RequestContext.get().getTraceId() + ")");
        return log.toNewDynamicObject();
    }

    /**
     * Inserts records that are already built, asynchronously. A null or empty list schedules
     * nothing, and insert errors are only logged.
     */
    public static void recordWriteBackLog(List<DynamicObject> logList) {
        if (EmptyUtil.isNoEmpty(logList)) {
            ThreadPools.executeOnceIncludeRequestContext("WriteBackTaskLog",()->{
                try {
                    LogORMHelper.insertLog(logList);
                } catch (Exception e) {
                    logger.error("[WriteBackTask]LogORMHelper插入数据异常!", e);
                }
            });
        }
    }

    /**
     * 批量执行反写
     *
     * @param bills      业务单据
     * @param sourceEntity  被反写对象
     * @param operation     操作
     * @param taskConsumer  任务实现类
     * @param params        业务参数
     */
    public static <T extends WriteBackTaskConsumer> Object batchAddRealtimeTask(DynamicObject[] bills, String sourceEntity,
                                                                                WriteBackOperateEnum operation, Class<T> taskConsumer, Map<String, Object> params) {
        // Builds one task holding every bill id, in array order. An empty array fails on bills[0].
        // This path writes no log row and does not sync to fpm.
        Long[] ids = Arrays.stream(bills).parallel().map(d -> d.getLong("id")).toArray(Long[]::new);
        String entityKey = bills[0].getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(ids);
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        task.setCustomParams(params);
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        try {
            return consumerInstance.consumeTask(task);
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * 批量添加同步反写任务
     *
     * @param bills      业务单据
     * @param sourceEntity  被反写对象
     * @param operation     操作
     * @param taskConsumer  任务实现类
     * @param params        业务参数
     */
    public static Object batchAddWriteBackTask(DynamicObject[] bills, String sourceEntity, WriteBackOperateEnum operation,
                                               WriteBackConfigInvoker taskConsumer, Map<String, Object> params) {
        // Same single multi-id task, but run on the supplied consumer instance. Any failure is
        // rethrown as KDBizException carrying only the message text, and no log row is written.
        Long[] ids = Stream.of(bills).map(d -> d.getLong("id")).toArray(Long[]::new);
        String entityKey = bills[0].getDataEntityType().getName();
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(ids);
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer.getClass());
        task.setCustomParams(params);
        try {
            return taskConsumer.consumeTask(task);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 批量执行反写任务，使用第一个任务的consumer执行全部任务
     *
     * @param taskList 多个反写任务
     */
    public static <R> R batchWriteBack(List<WriteBackTask> taskList) {
        // Instantiates the consumer class of the first task and runs every task with it, whatever
        // consumer the later tasks name.
        if (EmptyUtil.isEmpty(taskList)) {
            return null;
        }
        Class<? extends WriteBackTaskConsumer> taskConsumer = taskList.get(0).getConsumer();
        WriteBackTaskConsumer consumerInstance;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return writeBackWithResult(taskList, consumerInstance);
    }

    /**
     * 批量执行反写
     *
     * @param taskList 多个反写任务
     * @param taskConsumer  任务实现类
     */
    public static Object batchWriteBack(List<WriteBackTask> taskList, WriteBackTaskConsumer taskConsumer) {
        // Returns null for an empty list. Otherwise it behaves like the class-based overload but
        // uses the given consumer instance.
        if (EmptyUtil.isEmpty(taskList)) {
            return null;
        }
        return writeBackWithResult(taskList, taskConsumer);
    }

    /**
     * 批量执行反写
     *
     * @param bills      业务单据
     * @param sourceEntity  被反写对象
     * @param operation     操作
     * @param taskConsumer  任务实现类
     * @param params        业务参数
     */
    public static Object batchWriteBackByConfig(DynamicObject[] bills, WriteBackTaskConsumer taskConsumer,
                                                String sourceEntity, WriteBackOperateEnum operation, Map<String, Object> params) {
        // Missing bills, source entity, operation or consumer all return null without running or
        // logging anything.
        if (EmptyUtil.isEmpty(bills) || EmptyUtil.isEmpty(sourceEntity) || operation == null) {
            return null;
        }

        if (taskConsumer == null) {
            return null;
        }

        List<WriteBackTask> taskList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Each bill gets its own map. The bill goes under "info" first, so an "info" key in
            // params replaces it. A null params map throws NullPointerException.
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("info", bill);
            customParams.putAll(params);

            WriteBackTask task = new WriteBackTask();
            task.setBillPk(bill.getLong("id"));
            task.setEntityKey(bill.getDataEntityType().getName());
            task.setSourceEntityKey(sourceEntity);
            task.setOperation(operation);
            task.setConsumer(taskConsumer.getClass());
            task.setCustomParams(customParams);
            taskList.add(task);
        }

        // The first task decides batch or per-task mode for the whole list.
        if (taskConsumer.isBatchWriteBack(taskList.get(0))) {
            return writeBackWithResult(taskList, taskConsumer);
        } else {
            List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(10);
            List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(10);
            try {
                for (WriteBackTask task : taskList) {
                    try {
                        Object result = taskConsumer.consumeTask(task);
                        successTaskList.add(Pair.of(task, result));
                    } catch (Exception e) {
                        errorTaskList.add(Pair.of(task, e));
                        throw e;
                    }
                }
            } finally {
                insertWriteBackLog(successTaskList, errorTaskList);
            }
            // In per-task mode the individual results reach only the log, and the caller gets
            // null.
            return null;
        }
    }

    /**
     * Runs the list as one batch and casts the batch result to the caller's R without a check. On
     * failure every task is logged with the same exception before it is rethrown.
     */
    private static <R> R writeBackWithResult(List<WriteBackTask> taskList, WriteBackTaskConsumer taskConsumer) {
        List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(10);
        List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(10);
        R result;
        try {
            result = taskConsumer.consumeTaskList(taskList);
            for (WriteBackTask task : taskList) {
                successTaskList.add(Pair.of(task, result));
            }
        } catch (Exception e) {
            for (WriteBackTask task : taskList) {
                errorTaskList.add(Pair.of(task, e));
            }
            throw e;
        } finally {
            insertWriteBackLog(successTaskList, errorTaskList);
        }
        return result;
    }

    /**
     * 添加反写任务
     *
     * @param writeBackTask 反写任务
     */
    public static <R> R addWriteBackTask(WriteBackTask writeBackTask, WriteBackTaskConsumer writeBackConsumer) {
        // Runs one task on a ready consumer instance and logs its outcome. The result is returned
        // as R without a type check.
        List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(1);
        List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(1);
        R result;
        try {
            result = writeBackConsumer.consumeTask(writeBackTask);
            successTaskList.add(Pair.of(writeBackTask, result));
        } catch (Exception e) {
            errorTaskList.add(Pair.of(writeBackTask, e));
            throw e;
        } finally {
            insertWriteBackLog(successTaskList, errorTaskList);
        }
        return result;
    }

    /**
     * Saves the failure onto a stored task row in its own requiresNew transaction, separate from
     * any outer one. If setting or saving fails, that transaction is marked for rollback and the
     * error is only logged.
     */
    public static void recordException(DynamicObject writeBackTask, Exception exc) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                writeBackTask.set("result", "0");
                String message = exc.getMessage();
                // Assumes "exception" is a text property. The message is cut to its maximum
                // length, so a 600-character message with a maximum of 255 keeps its first 255
                // characters, and a null message is stored as null.
                TextProp property = (TextProp) writeBackTask.getDataEntityType().getProperties().get("exception");
                int maxLenth = property.getMaxLenth();
                if (message != null && message.length() > maxLenth) {
                    message = message.substring(0, maxLenth);
                }
                writeBackTask.set("exception", message);
                writeBackTask.set("exception_tag", getStackTraceMessage(exc));
                writeBackTask.set("lastexecutetime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{writeBackTask});
            } catch (Exception e) {
                tx.markRollback();
                logger.info("WriteBackTaskHelper recordException2:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    private static String getStackTraceMessage(Exception e){
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        writer.flush();
        return sw.toString();
    }

    /**
     * Like addRealtimeTask, but it attaches the entry collection to the task. It skips the fpm
     * sync and the ap_settle branch and does not add "operate" to params.
     */
    public static <T extends WriteBackTaskConsumer> Object addRealtimeTaskEntry(DynamicObject bill,
                                                                                DynamicObjectCollection entrys,
                                                                                String sourceEntity,
                                                                                String entryName,
                                                                                WriteBackOperateEnum operation,
                                                                                Class<T> taskConsumer,
                                                                                Map<String, Object> params) {
        WriteBackTask task = new WriteBackTask();
        task.setBillPk((Long) bill.getPkValue());
        task.setEntityKey(bill.getDataEntityType().getName());
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operation);
        task.setConsumer(taskConsumer);
        task.setCustomParams(params);
        task.setEntrys(entrys);
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(10);
        List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(10);
        try {
            Object result = consumerInstance.consumeTask(task);
            successTaskList.add(Pair.of(task, result));
            return result;
        } catch (Exception e) {
            logger.error("反写失败", e);
            errorTaskList.add(Pair.of(task, e));
            throw e;
        } finally {
            insertWriteBackLog(successTaskList, errorTaskList);
        }
    }

    /**
     * 部分付款的付款单存在应付结算记录时，反写应付结算
     *
     * @param payBill           付款单
     * @param writeBackOperate  操作
     */
    @Deprecated
    public static void cancelSettle(DynamicObject payBill, WriteBackOperateEnum writeBackOperate) {
        // Uses a new empty param map for the three-argument overload.
        cancelSettle(payBill, writeBackOperate, new HashMap<>());
    }

    /**
     * 部分付款的付款单存在应付结算记录时，反写应付结算
     *
     * @param payBill           付款单
     * @param writeBackOperate  操作
     * @param param             业务参数
     */
    @Deprecated
    public static void cancelSettle(DynamicObject payBill, WriteBackOperateEnum writeBackOperate,Map<String, Object> param){
        // Acts only for payment types flagged ispartpayment that have ap_settlerecord rows on
        // either the main or the assistant side. It then calls addRealtimeTask with "ap_settle",
        // so the work is registered asynchronously and not run here.
        DynamicObject payType = payBill.getDynamicObject("paymenttype");
        if (payType != null && payType.getBoolean("ispartpayment")) {
            boolean exists = ArApSettleRecordCheck.isExistsSettlesByMain("ap_settlerecord",
                    "cas_paybill",new Object[]{payBill.getPkValue()}, null);
            boolean existsAsst = ArApSettleRecordCheck.isExistsSettlesByAsst("ap_settlerecord",
                    "cas_paybill", new Object[]{payBill.getPkValue()}, null);
            if(exists || existsAsst){
                WriteBackTaskHelper.addRealtimeTask(payBill, "ap_settle", writeBackOperate, PaymentDisposeConsumer.class, param);
            }
        }
    }

}
