/*
 * Stand-in for the host platform's print work: the print tasks of one run, with the page, the
 * print language, the export type and extra parameters.
 */
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintWork {

    private final List<PrintTask> tasks = new ArrayList<>();
    private String pageId;
    private String printLang;
    private String expType;
    private Map<String, Object> extParam = new HashMap<>();

    public void add(PrintTask task) {
        tasks.add(task);
    }

    public List<PrintTask> getTaskList() {
        return tasks;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }
}
