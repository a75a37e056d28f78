/*
 * Stand-in for the host platform's algo join: join keys, the selected columns, then finish.
 */
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
