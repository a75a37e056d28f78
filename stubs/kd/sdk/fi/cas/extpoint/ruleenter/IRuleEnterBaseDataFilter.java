/*
 * Stand-in for the host platform's SDK extension point of the cash module: an extension adds a
 * filter to the base-data lookup that matches a source row's counterparty (null: nothing added).
 */
package kd.sdk.fi.cas.extpoint.ruleenter;

import kd.bos.orm.query.QFilter;

public interface IRuleEnterBaseDataFilter {

    QFilter getBaseDataExtQfilter(Long detailId, String baseDataType);
}
