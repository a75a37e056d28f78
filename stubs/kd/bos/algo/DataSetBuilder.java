/*
 * Stand-in for the host platform's algo data-set builder: rows appended in order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.MemDataSet;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new MemDataSet(meta, rows);
    }
}
