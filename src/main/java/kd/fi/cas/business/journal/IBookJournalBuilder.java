/*
 * Builds the bank and cash journals of bills: for one bill, for a collection, or for a
 * collection with the journals kept per bill id and each bill's failure in errorResult.
 */
package kd.fi.cas.business.journal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IBookJournalBuilder {

    List<DynamicObject> getJournalList(DynamicObject billObject);

    List<DynamicObject> getJournalList(DynamicObjectCollection billColl);

    Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection billColl, Map<Long, Exception> errorResult);
}
