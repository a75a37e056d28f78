/*
 * Stand-in for the host platform's extension point of the cash module: a plugin sets fields of a
 * red (reversing) receipt bill before it is saved.
 */
package kd.sdk.fi.cas.extpoint.recbill;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHotRecField {

    void setAHotRecField(DynamicObject hotRecBill);
}
