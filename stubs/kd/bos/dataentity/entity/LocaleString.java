/*
 * Stand-in for the host platform's multi-language text: values by locale.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    @Override
    public void setLocaleValue_en(String value) {
        put("en", value);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }
}
