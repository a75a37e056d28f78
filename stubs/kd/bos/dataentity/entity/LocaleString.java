/*
 * Stand-in for the host platform's multi-language text: one text, the value of every locale (the
 * stand-in runs in zh_CN); an English value set apart is kept beside it.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String valueEn;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    @Override
    public void setLocaleValue_en(String value) {
        this.valueEn = value;
    }

    public String getLocaleValue_en() {
        return valueEn;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
