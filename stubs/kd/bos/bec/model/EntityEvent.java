/*
 * Stand-in for the host platform's entity event: an operation done on records of one entity,
 * with the records' ids as business keys.
 */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String operation;
    private List<String> businesskeys = new ArrayList<>();

    public EntityEvent() {
    }

    public EntityEvent(String entityNumber, String operation, List<String> businesskeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
