/*
 * Stand-in for the host platform's data-entity state: whether the object was read from the
 * database (a stand-in store load) or created in memory.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
