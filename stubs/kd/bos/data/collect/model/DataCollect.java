/*
 * Stand-in for the host platform's data-collection record: form, project, store, event, time and
 * the custom values of one submission.
 */
package kd.bos.data.collect.model;

import java.util.Date;
import java.util.Map;

public class DataCollect {

    private String formId;
    private String projectId;
    private String storeId;
    private String eventName;
    private Date creatTime;
    private Map<String, String> cusData;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public Map<String, String> getCusData() {
        return cusData;
    }

    public void setCusData(Map<String, String> cusData) {
        this.cusData = cusData;
    }
}
