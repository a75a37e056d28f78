/*
 * One write-back log entry (entity cas_writebacktasklog): who ran which task, for which bill,
 * source entity and operation, with which consumer and parameters, its result ("1" success, "0"
 * failure, "-1" not run) and message. toNewDynamicObject gives the record to insert.
 */
package kd.fi.cas.entity.wirteback;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fields are only written through setters and read by toNewDynamicObject; the class has no
 * getters.
 */
public class WriteBackTaskLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity that toNewDynamicObject creates its record from.
     */
    public static final String ENTITY = "cas_writebacktasklog";

    /**
     * Written to the record's "username" property, which is spelled differently from this field.
     */
    private String useName;
    private Date opDate;
    private String opName;
    private String taskExecuteClass;
    /**
     * Kept as a string code, not a boolean, so the "-1" not-run state fits beside success and
     * failure.
     */
    private String result;
    private String billPk;
    private String sourceEntityKey;
    private String operation;
    private String entityKey;
    private String param;
    private String exception;
    /**
     * Stored as given; nothing here fills in a time when it is left unset.
     */
    private Date lastExecuteTime;

    public void setUseName(String useName) {
        this.useName = useName;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setTaskExecuteClass(String taskExecuteClass) {
        this.taskExecuteClass = taskExecuteClass;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setBillPk(String billPk) {
        this.billPk = billPk;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setLastExecuteTime(Date lastExecuteTime) {
        this.lastExecuteTime = lastExecuteTime;
    }

    /**
     * Each call creates a new, unsaved record of ENTITY and copies every field into it, so a field
     * never set goes in as null; saving the record is left to the caller.
     */
    public DynamicObject toNewDynamicObject() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Property names are the lower-case forms of the field names, except useName.
        log.set("username", useName);
        log.set("opdate", opDate);
        log.set("opname", opName);
        log.set("taskexecuteclass", taskExecuteClass);
        log.set("result", result);
        log.set("billpk", billPk);
        log.set("sourceentitykey", sourceEntityKey);
        log.set("operation", operation);
        log.set("entitykey", entityKey);
        log.set("param", param);
        log.set("exception", exception);
        log.set("lastexecutetime", lastExecuteTime);
        return log;
    }
}
