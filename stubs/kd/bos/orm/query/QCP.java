/*
 * Stand-in for the host platform's filter operators.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String less_than_or_equals = "<=";
    public static final String in = "in";

    private QCP() {
    }
}
