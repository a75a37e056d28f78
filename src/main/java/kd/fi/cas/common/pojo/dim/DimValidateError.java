/*
 * One row of a bill whose dimension values differ from what the dimension transfer gives: the
 * bill id, the row number (from 1) and the display names of the differing fields.
 */
package kd.fi.cas.common.pojo.dim;

import java.util.List;

public class DimValidateError {

    private final long billId;
    private final int rowNo;
    private final List<String> fieldNames;

    public DimValidateError(long billId, int rowNo, List<String> fieldNames) {
        this.billId = billId;
        this.rowNo = rowNo;
        this.fieldNames = fieldNames;
    }

    public long getBillId() {
        return billId;
    }

    public int getRowNo() {
        return rowNo;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
