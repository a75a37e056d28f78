/*
 * Stand-in for the host platform's form show parameter: the app a form was opened in.
 */
package kd.bos.form;

public class FormShowParameter {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
