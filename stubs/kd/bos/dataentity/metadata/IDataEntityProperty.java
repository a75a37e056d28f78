/*
 * Stand-in for the host platform's entity property description.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();
}
