/*
 * Text helpers of the cash bills: a text cut to a field's length.
 */
package kd.fi.cas.business.helper;

public class StringHelper {

    /** 截取前 length 个字符; null stays null. */
    public static String subString(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }
}
