/*
 * Stand-in for the host platform's print job: a page of a form printed with a template.
 */
package kd.bos.print;

public class PrintJob {

    private final String pageId;
    private final String formId;
    private Object templateId;
    private Object dataProvider;

    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    /** Where the printed data comes from; none: the page's own data. */
    public void setDataProvider(Object dataProvider) {
        this.dataProvider = dataProvider;
    }
}
