/*
 * Stand-in for the host platform's form data model: the form's record and its field values.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);
}
