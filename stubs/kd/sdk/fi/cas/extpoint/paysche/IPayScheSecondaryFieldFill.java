/*
 * Stand-in for the host SDK's extension point of payment-schedule pushes: a plugin fills its own
 * (secondary development) fields of a pushed payment bill from the values the schedule carries.
 */
package kd.sdk.fi.cas.extpoint.paysche;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPayScheSecondaryFieldFill {

    void fillSecondaryFields(Map<String, Object> secondaryFields, DynamicObject payBill);
}
