/*
 * Stand-in for the host platform's algo grouping: aggregates over the groups, then finish.
 */
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}
