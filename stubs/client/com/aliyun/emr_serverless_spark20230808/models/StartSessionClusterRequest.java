// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StartSessionClusterRequest {
    private String regionId;
    private String sessionClusterId;
    private String queueName;
}
