package kd.fi.cas.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 反写数据写回 service
 */
public interface IWriteBackService {

    <T extends WriteBackTaskConsumer> void write(DynamicObject bill, WriteBackOperateEnum operateEnum, Class<T> consumerClz, String isSource);

    <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum operateEnum, Class<T> consumerClz);

    <T extends WriteBackTaskConsumer> void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum operateEnum, Class<T> consumerClz, Map<String, Object> consumerClzParams);

    /**
     * 获取写入校验结果
     */
    <T extends WriteBackTaskConsumer> String validate(DynamicObject bill,
                                                      WriteBackOperateEnum operateEnum, Class<T> consumerClz, String isSource);
    <T extends WriteBackTaskConsumer> String validate(DynamicObject bill,
                                                      WriteBackOperateEnum operateEnum, Class<T> consumerClz, String isSource, OperateOption option);
    <T extends WriteBackTaskConsumer> String validate(DynamicObject bill,
                                                      WriteBackOperateEnum operateEnum, Class<T> consumerClz, String isSource, boolean isSynToOtherBizDB);

    <T extends WriteBackTaskConsumer> String validate(DynamicObject bill,
                                                      WriteBackOperateEnum operateEnum, Class<T> consumerClz, String isSource,
                                                      boolean isSynToOtherBizDB, OperateOption option);
}
