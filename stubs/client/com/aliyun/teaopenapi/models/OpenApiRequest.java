// Stand-in for the API client runtime's raw call request, written from its callers.
package com.aliyun.teaopenapi.models;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OpenApiRequest {
    private Map<String, String> query;
    private Object body;

    @SuppressWarnings("unchecked")
    public static OpenApiRequest build(Map<String, ?> map) {
        return new OpenApiRequest().setQuery((Map<String, String>) map.get("query")).setBody(map.get("body"));
    }
}
