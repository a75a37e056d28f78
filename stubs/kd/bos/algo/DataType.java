/*
 * Stand-in for the host platform's algo column types.
 */
package kd.bos.algo;

public final class DataType {

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public static DataType of(Object value) {
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer) {
            return IntegerType;
        }
        if (value instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (value instanceof String) {
            return StringType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof java.util.Date) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
