/*
 * The consumer that writes a bill back by the stored write-back configuration
 * (cas_writebackconfig). An enabled configuration names the bill entity (entitykey), the source
 * entity (sourceentitykey), the operation value, the bill field holding the source bill id
 * (sourcefield), and entry rows mapping a bill field (billfield) to a source field (targetfield)
 * with a write type: "set" copies the value, "add" and "subtract" change an amount. Every source
 * bill is loaded once, changed by all the task's bills and saved together. No configuration means
 * nothing to write; a missing source bill fails the task. A success gives null.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.util.EmptyUtil;

public class WriteBackConfigInvoker extends WriteBackTaskConsumer {

    public static final String CONFIG_ENTITY = "cas_writebackconfig";

    @Override
    public <R> R consumeTask(WriteBackTask task) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "id,sourcefield,entry",
                new QFilter[]{new QFilter("entitykey", "=", task.getEntityKey()),
                        new QFilter("sourceentitykey", "=", task.getSourceEntityKey()),
                        new QFilter("operation", "=", task.getOperation().getValue()),
                        new QFilter("enable", "=", true)});
        if (configs.length == 0) {
            return null;
        }
        List<DynamicObject> bills = getBills(task);
        Map<Long, DynamicObject> sources = new LinkedHashMap<>(16);
        for (DynamicObject config : configs) {
            for (DynamicObject bill : bills) {
                long sourceId = bill.getLong(config.getString("sourcefield"));
                if (sourceId == 0L) {
                    continue;
                }
                DynamicObject source = sources.computeIfAbsent(sourceId,
                        id -> BusinessDataServiceHelper.loadSingle(id, task.getSourceEntityKey()));
                if (source == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("反写的源单%1$s不存在：%2$s。",
                            "WriteBackConfigInvoker_0", "fi-cas-business"), task.getSourceEntityKey(), sourceId));
                }
                for (DynamicObject field : config.getDynamicObjectCollection("entry")) {
                    write(source, field, bill);
                }
            }
        }
        if (!sources.isEmpty()) {
            SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        }
        return null;
    }

    private List<DynamicObject> getBills(WriteBackTask task) {
        // 操作中的单据优先（参数info），否则按主键加载
        Map<String, Object> params = task.getCustomParams();
        Object info = params == null ? null : params.get("info");
        if (info instanceof DynamicObject) {
            return Arrays.asList((DynamicObject) info);
        }
        Object[] ids = EmptyUtil.isNoEmpty(task.getBillPks()) ? task.getBillPks() : new Object[]{task.getBillPk()};
        return Arrays.asList(BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(task.getEntityKey())));
    }

    private void write(DynamicObject source, DynamicObject field, DynamicObject bill) {
        String target = field.getString("targetfield");
        Object value = bill.get(field.getString("billfield"));
        String writeType = field.getString("writetype");
        if ("add".equals(writeType)) {
            source.set(target, source.getBigDecimal(target).add(amount(value)));
        } else if ("subtract".equals(writeType)) {
            source.set(target, source.getBigDecimal(target).subtract(amount(value)));
        } else {
            source.set(target, value);
        }
    }

    private BigDecimal amount(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
