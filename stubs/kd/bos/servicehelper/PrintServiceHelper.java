/*
 * Stand-in for the host platform's print service: the jobs are printed (the report page named by
 * the extra parameter pageIDForPrint, else the job's page) through the stand-in print engine, and
 * the files are kept as the result of a new print task, whose id is returned.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.print.PrintJob;
import kd.bos.standin.Printer;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class PrintServiceHelper {

    public static String execPrint(String appId, String printType, List<PrintJob> jobs, Map<String, Object> extParam) {
        String taskId = DB.genStringId("print");
        PrtTaskResult result = new PrtTaskResult();
        Object pageForPrint = extParam == null ? null : extParam.get("pageIDForPrint");
        for (PrintJob job : jobs) {
            String pageId = pageForPrint != null ? pageForPrint.toString() : job.getPageId();
            result.getAttach().add(new PrtTaskResult.Attach(Printer.print(job.getFormId(), pageId, job.getTemplateId(), null)));
        }
        PrtTaskResultServiceHelper.saveResult(taskId, result);
        return taskId;
    }
}
