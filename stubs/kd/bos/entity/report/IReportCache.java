/*
 * Stand-in for the host platform's report cache: per report page id, the query parameter and the
 * rows the report query gave (what printing the page reads).
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public interface IReportCache {

    void setReportQueryParam(String pageId, ReportQueryParam param);

    ReportQueryParam getReportQueryParam(String pageId);

    void setReportData(String pageId, DataSet data);

    DataSet getReportData(String pageId);
}
