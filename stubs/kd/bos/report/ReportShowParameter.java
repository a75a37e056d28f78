/*
 * Stand-in for the host platform's report show parameter: the report form to open, how it opens,
 * its custom parameters and the page id of the report session; createView gives that session's
 * view.
 */
package kd.bos.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.report.ReportView;

public class ReportShowParameter extends FormShowParameter {

    private final String pageId = "rpt" + DB.genStringId("page");
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private String formId;
    private FormConfig formConfig;
    private boolean initializing;

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public ReportView createView() {
        return new ReportView();
    }
}
