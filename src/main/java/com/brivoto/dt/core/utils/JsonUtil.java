package com.brivoto.dt.core.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * JSON工具。
 */
public class JsonUtil {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Parses a JSON object; text that is not a JSON object throws IllegalArgumentException.
     */
    public static Map<String, Object> jsonString2Map(String json) {
        try {
            // A JSON array or scalar fails to map to a Map and is rethrown with the whole input in
            // the message.
            return mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
        } catch (IOException e) {
            throw new IllegalArgumentException("json格式不正确:" + json, e);
        }
    }
}
