/*
 * Data types of the extra fields a bill carries over from another bill (cas_billconvertfieldcfg,
 * datatype = the ordinal): a returned value is converted to the type before it is set on the
 * target field.
 */
package kd.fi.cas.enums;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DataTypeEnum {

    TEXT,
    INTEGER,
    DECIMAL,
    DATE,
    BOOLEAN,
    LONG;

    /** 按序号取数据类型; null for an unknown ordinal. */
    public static DataTypeEnum getDataTypeByOrdinal(int ordinal) {
        DataTypeEnum[] types = values();
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
    }

    /** 将值转换为字段的数据类型; null stays null, an unknown type keeps the value. */
    public static Object convertValue(String fieldName, int dataType, Object value) {
        DataTypeEnum type = getDataTypeByOrdinal(dataType);
        if (value == null || type == null) {
            return value;
        }
        String text = value instanceof Date ? null : value.toString().trim();
        try {
            switch (type) {
                case TEXT:
                    return value.toString();
                case INTEGER:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
                case DECIMAL:
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case DATE:
                    if (value instanceof Date) {
                        return value;
                    }
                    return value instanceof Number ? new Date(((Number) value).longValue())
                            : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                case BOOLEAN:
                    return value instanceof Boolean ? value : "1".equals(text) || Boolean.parseBoolean(text);
                default:
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            }
        } catch (NumberFormatException | ParseException e) {
            throw new KDBizException(ResManager.loadKDString("字段%1$s的值%2$s无法转换为%3$s类型。", "DataTypeEnum_0",
                    "fi-cas-common", fieldName, value, type.name()));
        }
    }
}
