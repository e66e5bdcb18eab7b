// Stand-in for the API client runtime's raw call description, written from its callers.
package com.aliyun.teaopenapi.models;

import com.google.gson.Gson;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Params {
    private String action;
    private String version;
    private String protocol;
    private String pathname;
    private String method;
    private String authType;
    private String style;
    private String reqBodyType;
    private String bodyType;

    public static Params build(Map<String, ?> map) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(map), Params.class);
    }
}
