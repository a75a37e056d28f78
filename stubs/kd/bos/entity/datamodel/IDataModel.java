/*
 * Stand-in for the host platform's form data model: the bill a form edits, its entry rows and
 * field values.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void setValue(String key, Object value, int rowIndex);
}
