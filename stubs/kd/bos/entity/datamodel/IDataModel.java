/*
 * Stand-in for the host platform's form data model: the form's record, its field values and its
 * entry rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    Object getValue(String name);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void setValue(String key, Object value, int rowIndex);
}
