// Stand-in for the API client runtime's helpers, written from its callers.
package com.aliyun.openapiutil;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class Client {
    /** Query parameters as text: plain values as they print, anything else as JSON; nulls are dropped. */
    public static Map<String, String> query(Map<String, ?> filter) {
        Map<String, String> query = new LinkedHashMap<>();
        if (filter != null) {
            filter.forEach((key, value) -> {
                if (value != null) {
                    query.put(key, value instanceof String || value instanceof Number || value instanceof Boolean
                            ? value.toString() : new Gson().toJson(value));
                }
            });
        }
        return query;
    }
}
