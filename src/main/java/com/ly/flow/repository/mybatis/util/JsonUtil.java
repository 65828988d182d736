package com.ly.flow.repository.mybatis.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON for the stored context and form values.
 */
public class JsonUtil {

    /**
     * One mapper serves all calls; Jackson's ObjectMapper can be shared between threads once
     * configured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static String obj2String(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // The checked Jackson failure becomes unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the JSON as an instance of clazz. The result is typed Object because callers pass a
     * class loaded by name, whose type is not known when they compile.
     */
    public static Object string2Obj(String str, Class<?> clazz) {
        try {
            return OBJECT_MAPPER.readValue(str, clazz);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
