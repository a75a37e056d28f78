/*
 * Stand-in for the host platform's data-entity state: whether a record came from the database.
 * In the stand-in a record is from the database when the stand-in store holds a record of its
 * entity under its id (it was loaded, or saved already).
 */
package kd.bos.dataentity.entity;

import kd.bos.standin.Store;

public class DataEntityState {

    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return Store.peek(owner.getDataEntityType().getName(), owner.getPkValue()) != null;
    }
}
