/*
 * Checks and clean-ups of text typed into bills: a bank account number loses every blank (an
 * account number has none; typed groups such as "6222 0201" are joined), and a name or bank name
 * loses its leading and trailing blanks, full-width ones included.
 */
package kd.fi.cas.util;

public class CheckUtils {

    /** 银行账号去除空格; null stays null. */
    public static String bankNumberCheck(String bankNumber) {
        return bankNumber == null ? null : bankNumber.replaceAll("[\\s\\u3000\\u00A0]", "");
    }

    /** 去除前后空格; null stays null. */
    public static String removeSpaces(String text) {
        return text == null ? null : text.replaceAll("^[\\s\\u3000\\u00A0]+|[\\s\\u3000\\u00A0]+$", "");
    }
}
