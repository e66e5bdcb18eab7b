// Stand-in for the API client runtime's connection settings, written from its callers.
package com.aliyun.teaopenapi.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Config {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String regionId;
    /** host[:port] of the API, reached over HTTPS. */
    private String endpoint;
}
