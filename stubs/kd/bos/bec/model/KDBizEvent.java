/*
 * Stand-in for the host platform's business event: the event number and its id.
 */
package kd.bos.bec.model;

import java.io.Serializable;

public class KDBizEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eventNumber;
    private long eventId;

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
}
