/*
 * Stand-in for the host platform's coding-rule service: the next bill number of an entity.
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId);
}
