/*
 * Stand-in for the host platform's report list control. submitTask runs the report's query: the
 * query the report module registers for the form (kd.bos.standin.Registry plugin "report/<form>",
 * a BiFunction of the query parameter and the selected object giving a DataSet); its rows go to
 * the list's model and to the report cache under the model's page id. Without a registered query
 * (the report module absent) the report has no rows.
 */
package kd.bos.report;

import java.util.List;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.standin.Registry;

public class ReportList {

    private final String formId;
    private final ReportListModel model;
    private boolean asynQuery;

    public ReportList(String formId, ReportListModel model) {
        this.formId = formId;
        this.model = model;
    }

    public ReportListModel getReportModel() {
        return model;
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    @SuppressWarnings("unchecked")
    public void submitTask(ReportQueryParam param, Object selectedObj) {
        Registry.record("report/" + formId, param, selectedObj, asynQuery);
        List<Object> queries = Registry.plugins("report/" + formId);
        DataSet data = queries.isEmpty() ? null
                : ((BiFunction<ReportQueryParam, Object, DataSet>) queries.get(0)).apply(param, selectedObj);
        model.setReportData(data);
        ReportCacheManager.getInstance().getCache().setReportData(model.getPageId(), data);
    }
}
