/*
 * Carries one write-back job as a serializable value: the target and source entity keys, one or
 * more bill keys, the operation, the consumer class and extra parameters. It is built either empty
 * and filled through setters, or from a stored task record. In that case the operation text is
 * matched to an enum constant and the consumer class name is loaded by reflection. toLog turns the
 * current state into a WriteBackTaskLog entry.
 */
package kd.fi.cas.business.writeback.task;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.entity.wirteback.WriteBackTaskLog;
import kd.fi.cas.util.EmptyUtil;

public class WriteBackTask implements Serializable {

    private static final long serialVersionUID = 7366339905110500838L;

    private static final Log logger = LogFactory.getLog(WriteBackTask.class);

    private String entityKey;
    /**
     * 回写单据主键
     */
    private Object billPk;

    private Long[] billPks;

    private WriteBackOperateEnum operation;

    private String sourceEntityKey;
    /**
     * 自定义
     */
    private Map<String, Object> customParams;

    /**
     * Loaded consumer class; toLog records its name and reads consumerString only when this is
     * null.
     */
    private Class<? extends WriteBackTaskConsumer> consumer;

    /**
     * Consumer class name kept as text, used by toLog as the fallback when no class object is set.
     */
    private String consumerString;

    /**
     * 自定义参数
     */
    private Object[] params;

    /**
     * 记录需要回写的明细数据
     */
    private DynamicObjectCollection entrys;

    public WriteBackTask() {
    }

    /**
     * Reads "taskexecuteclass", "param", "billpk", "sourceentitykey", "operation" and "entitykey"
     * from the record; an unknown class name aborts construction with a RuntimeException rather
     * than leaving consumer null.
     */
    public WriteBackTask(DynamicObject taskInfo) {
        try {
            this.consumer = (Class<? extends WriteBackTaskConsumer>) Class.forName(taskInfo.getString("taskexecuteclass"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The "param" column holds JSON and is parsed into a plain map for customParams.
        this.customParams = JSON.parseObject(taskInfo.getString("param"), Map.class);
        this.billPk = taskInfo.getLong("billpk");
        this.sourceEntityKey = taskInfo.getString("sourceentitykey");
        // Trimming lets stored text with surrounding spaces still match an enum value; an
        // operation with no match is stored as null.
        this.operation = getOperation(taskInfo.getString("operation").trim());
        this.entityKey = taskInfo.getString("entitykey");
    }

	/**
	 * Linear scan comparing each constant's getValue() with the text; returns null when none
	 * matches, so callers must expect a missing operation.
	 */
	private WriteBackOperateEnum getOperation(String value) {
		for (WriteBackOperateEnum op : WriteBackOperateEnum.values()) {
			if (op.getValue().equals(value)) {
				return op;
			}
		}
		return null;
	}

    /**
     * Filling stops at the first exception, which is logged at info level, and the partly filled
     * log is still returned. For example, a null operation throws while building opName, so every
     * field set after it stays unset.
     */
    public WriteBackTaskLog toLog() {
        WriteBackTaskLog log = new WriteBackTaskLog();
        try {
            log.setUseName(RequestContext.get().getUserName());
            log.setOpDate(new Date());
            log.setOpName(sourceEntityKey + "-" + getOperation().getValue());
            log.setTaskExecuteClass(getConsumer() == null ? getConsumerString() : getConsumer().getName());
            // Every new log starts with result "-1"; nothing here changes it afterwards.
            log.setResult("-1");
            // The bill key is stored as text only when non-empty, otherwise null.
            log.setBillPk(EmptyUtil.isNoEmpty(getBillPk()) ? getBillPk().toString() : null);
            log.setSourceEntityKey(getSourceEntityKey());
            log.setOperation(getOperation().getValue());
            log.setEntityKey(getEntityKey());
            // Params are stored as a JSON string only when non-empty, otherwise null.
            log.setParam(EmptyUtil.isNoEmpty(getParams()) ? SerializationUtils.toJsonString(getParams()) : null);
        } catch (Exception ex) {
            logger.info("WriteBackTask toLog error", ex);
        }
        return log;
    }

    @Deprecated
    public WriteBackTask(Map<String, Object> params) {
        String jsonString = JSON.toJSONString(params, false);
        WriteBackTask task = JSON.parseObject(jsonString, WriteBackTask.class);
        if (task != null) {
            this.entityKey = task.entityKey;
            this.billPk = task.billPk;
            this.billPks = task.billPks;
            this.operation = task.operation;
            this.sourceEntityKey = task.sourceEntityKey;
            this.customParams = task.customParams;
            this.consumer = task.consumer;
            this.consumerString = task.consumerString;
            this.params = task.params;
            this.entrys = task.entrys;
        }
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Class<? extends WriteBackTaskConsumer> getConsumer() {
        return consumer;
    }

    public void setConsumer(Class<? extends WriteBackTaskConsumer> consumer) {
        this.consumer = consumer;
    }

    public Object getBillPk() {
        return billPk;
    }

    public void setBillPk(Object billPk) {
        this.billPk = billPk;
    }

    public WriteBackOperateEnum getOperation() {
        return operation;
    }

    public void setOperation(WriteBackOperateEnum operation) {
        this.operation = operation;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public DynamicObjectCollection getEntrys() {
        return entrys;
    }

    public void setEntrys(DynamicObjectCollection entrys) {
        this.entrys = entrys;
    }

    public Long[] getBillPks() {
        return billPks;
    }

    public void setBillPks(Long[] billPks) {
        this.billPks = billPks;
    }

    public String getConsumerString() {
        return consumerString;
    }

    public void setConsumerString(String consumerString) {
        this.consumerString = consumerString;
    }
}
