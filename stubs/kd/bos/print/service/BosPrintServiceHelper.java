/*
 * Stand-in for the host platform's print service: each task of the work is printed (the report
 * page named by the extra parameter pageIDForPrint, else the task's page) through the stand-in
 * print engine, one file per task.
 */
package kd.bos.print.service;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.standin.Printer;

public class BosPrintServiceHelper {

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        Object pageForPrint = work.getExtParam() == null ? null : work.getExtParam().get("pageIDForPrint");
        for (PrintTask task : work.getTaskList()) {
            String pageId = pageForPrint != null ? pageForPrint.toString() : task.getPageId();
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(
                    Printer.print(task.getFormId(), pageId, task.getTplId(), work.getPrintLang())));
        }
        return attach;
    }
}
