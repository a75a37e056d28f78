/*
 * Stand-in for the host platform's JSON utility: objects to JSON text and back (fastjson).
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
