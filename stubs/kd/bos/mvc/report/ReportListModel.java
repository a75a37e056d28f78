/*
 * Stand-in for the host platform's report list model: the page id of its report session, the
 * query parameter cached under it and the rows the last query gave.
 */
package kd.bos.mvc.report;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel {

    private String pageId;
    private DataSet data;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public ReportQueryParam getReportQueryParam() {
        return pageId == null ? null : ReportCacheManager.getInstance().getCache().getReportQueryParam(pageId);
    }

    public void setReportData(DataSet data) {
        this.data = data;
    }

    public int getRowCount() {
        int count = 0;
        if (data != null) {
            for (Row ignored : data) {
                count++;
            }
        }
        return count;
    }
}
