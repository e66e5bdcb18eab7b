// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ListSessionClustersResponseBody {
    private List<ListSessionClustersResponseBodySessionClusters> sessionClusters;

    @Data
    @Accessors(chain = true)
    public static class ListSessionClustersResponseBodySessionClusters {
        private String sessionClusterId;
        private String state;
    }
}
