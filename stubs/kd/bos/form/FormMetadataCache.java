/*
 * Stand-in for the host platform's form metadata cache: the configuration of a form by its id.
 */
package kd.bos.form;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
