/*
 * Stand-in for the host platform's permission constants: the security entry id of the
 * three-strategy (三员) security mode that a permission item upgrade ties its items to.
 */
package kd.bos.permission.constant;

public class PermApiConst {

    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
