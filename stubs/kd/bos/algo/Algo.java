/*
 * Stand-in for the host platform's algo entry point.
 */
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
