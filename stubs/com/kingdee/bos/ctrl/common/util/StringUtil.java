/*
 * Stand-in for the host platform's string utility of its client-control library: text comparison
 * that treats two nulls as equal.
 */
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
