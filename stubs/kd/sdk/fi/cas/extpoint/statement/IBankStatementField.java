/*
 * Stand-in for the host SDK's bank-statement extension point: a developer's plugin maps extra
 * bank statement fields to transaction detail fields for the download (statement field -> detail
 * field).
 */
package kd.sdk.fi.cas.extpoint.statement;

import java.util.Map;

public interface IBankStatementField {

    default Map<String, String> getExtDownloadFieldMap() {
        return null;
    }
}
