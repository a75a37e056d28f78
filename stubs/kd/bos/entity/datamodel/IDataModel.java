/*
 * Stand-in for the host platform's form data model: the form's record, its type and properties,
 * its field values and its entry rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    Object getValue(String name);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void setValue(String key, Object value, int rowIndex);

    /** Starts a new record of the model's entity; a model that is handed its record makes none. */
    default void createNewData() {
        throw new UnsupportedOperationException("this model creates no new data");
    }

    default IDataEntityProperty getProperty(String name) {
        return getDataEntityType().getProperty(name);
    }

    default void setValue(String name, Object value) {
        getDataEntity().set(name, value);
    }
}
