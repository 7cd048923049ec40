// Stand-in for the host platform's query data set: the rows of a query, closed after use.
package kd.bos.algo;

import java.util.Iterator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).collect(Collectors.toList()).iterator();
    }

    @Override
    public void close() {
    }
}
