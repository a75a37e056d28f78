/*
 * Stand-in for the host SDK's journal-booking extension point: a developer's plugin may decide
 * whether a bill books journals (null: no opinion) and give extra journal fields.
 */
package kd.sdk.fi.cas.extpoint.journal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBookJournalExtPlugin {

    default Boolean isNeedBook(DynamicObject dataEntity, String entityName) {
        return null;
    }

    default Map<String, Object> getBookJournalExtFields(DynamicObject sourceEntity, String entityName) {
        return null;
    }
}
