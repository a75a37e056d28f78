/*
 * Stand-in for the host platform's result-set handler: what a raw query hands its rows to.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
