// Stand-in for the API client runtime's converter, written from its callers.
package com.aliyun.tea;

import java.util.LinkedHashMap;
import java.util.Map;

public class TeaConverter {
    public static Map<String, Object> buildMap(TeaPair... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (TeaPair pair : pairs) {
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }
}
