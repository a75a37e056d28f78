/*
 * Runs a batch of write-back tasks as one step of an eventual-consistency transaction. The first
 * task names the consumer class, which is created by reflection and then handles the whole list in
 * a single call. Each task is paired with the single result or the single exception, and both
 * lists go to the write-back log in finally, whether or not the call failed.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;

import org.apache.commons.lang3.tuple.Pair;

public class BatchWriteBackTxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(BatchWriteBackTxService.class);

    @Override
    public DtxResponse execute(Object input, Object o) throws Exception {
        TxServiceParam param = (TxServiceParam) input;
        List<WriteBackTask> writeBackTaskList = param.getWriteBackTaskList();
        //所有任务的消费者一致，所以取第一个即可
        String consumerString = writeBackTaskList.get(0).getConsumerString();
        // The consumer class needs a no-argument constructor that can be reached; instantiation
        // errors are wrapped in a RuntimeException.
        Class<? extends WriteBackTaskConsumer> taskConsumer = (Class<? extends WriteBackTaskConsumer>)Class.forName(consumerString);
        WriteBackTaskConsumer consumerInstance = null;
        try {
            consumerInstance = taskConsumer.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        List<Pair<WriteBackTask, Object>> successTaskList = new ArrayList<>(10);
        List<Pair<WriteBackTask, Exception>> errorTaskList = new ArrayList<>(10);
        // The batch succeeds or fails as a whole. All tasks share the one result; on failure every
        // task records the same exception before it is rethrown, so the transaction framework sees
        // it. Because the log is written in finally, one of the two lists is always empty.
        try{
            Object result = consumerInstance.consumeTaskList(writeBackTaskList);
            for (WriteBackTask task : writeBackTaskList) {
                successTaskList.add(Pair.of(task, result));
            }
        }catch (Exception e){
            for (WriteBackTask task : writeBackTaskList) {
                errorTaskList.add(Pair.of(task, e));
            }
            throw e;
        }finally {
            WriteBackTaskHelper.insertWriteBackLog(successTaskList, errorTaskList);
        }
        // Success returns null, so no response data goes back to the caller.
        return null;
    }
}
