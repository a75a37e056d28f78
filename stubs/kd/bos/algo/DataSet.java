/*
 * Stand-in for the host platform's algo data set: rows in memory with the relational operations
 * the module writes. It can be iterated more than once; hasNext / next walk one cursor.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet filter(String expression);

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expression, String alias);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet other);

    DataSet copy();

    boolean isEmpty();

    @Override
    void close();
}
