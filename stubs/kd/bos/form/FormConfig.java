/*
 * Stand-in for the host platform's form configuration: the form it describes.
 */
package kd.bos.form;

public class FormConfig {

    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
