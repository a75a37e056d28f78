/*
 * Stand-in for the host platform's form show parameter: the app a form was opened in, and its
 * JSON form.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSON;

public class FormShowParameter {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public static String toJsonString(FormShowParameter parameter) {
        return JSON.toJSONString(parameter);
    }
}
