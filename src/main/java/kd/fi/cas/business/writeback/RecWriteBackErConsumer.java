/*
 * The write-back consumer of receipt bills paid against expense bills (loans er_dailyloanbill and
 * repayments er_repaymentbill): the task's receipt bills and operation (receivingrec / cancelrec)
 * are handed to the expense module's write-back service (fi / er / RecWriteBackService), which
 * updates the expense bills. A success gives the service's answer.
 */
package kd.fi.cas.business.writeback;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;

public class RecWriteBackErConsumer extends WriteBackTaskConsumer {

    private static final Log logger = LogFactory.getLog(RecWriteBackErConsumer.class);

    @Override
    @SuppressWarnings("unchecked")
    public <R> R consumeTask(WriteBackTask task) {
        Map<String, Object> param = (Map<String, Object>) task.getParams()[0];
        logger.info("RecWriteBackErConsumer {} {} to {}", param.get("operate"), task.getBillPks().length, task.getSourceEntityKey());
        return DispatchServiceHelper.invokeBizService("fi", "er", "RecWriteBackService", "writeBack",
                task.getSourceEntityKey(), param);
    }
}
