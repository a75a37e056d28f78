/*
 * Stand-in for the host platform's form data model: the form's record, its type and properties,
 * and its field values.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    /** Starts a new record of the model's entity; a model that is handed its record makes none. */
    default void createNewData() {
        throw new UnsupportedOperationException("this model creates no new data");
    }

    default MainEntityType getDataEntityType() {
        return (MainEntityType) getDataEntity().getDataEntityType();
    }

    default IDataEntityProperty getProperty(String name) {
        return getDataEntity().getDataEntityType().getProperty(name);
    }

    default void setValue(String name, Object value) {
        getDataEntity().set(name, value);
    }
}
