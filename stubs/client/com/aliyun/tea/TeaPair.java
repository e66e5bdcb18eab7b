// Stand-in for the API client runtime's key/value pair, written from its callers.
package com.aliyun.tea;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TeaPair {
    private String key;
    private Object value;
}
