/*
 * Records for the operation-helper tests: records put into the stand-in store by name / value
 * pairs, entry rows and cash parameters.
 */
package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.Records;

final class OpHelperFixture extends Records {

    private OpHelperFixture() {
    }

    /** A cash parameter of the org (app cas). */
    static void param(DynamicObject org, String key, Object value) {
        rec("bos_sysparameter", "appid", "cas", "orgid", org.getLong("id"), "key", key, "value", value);
    }
}
