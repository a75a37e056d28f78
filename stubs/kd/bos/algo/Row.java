/*
 * Stand-in for the host platform's algo row: values by column name or index; the typed getters
 * give null for a null value.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    RowMeta getRowMeta();
}
