// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ListJobRunsRequest {
    private String name;
    private List<String> states;
    private ListJobRunsRequestStartTime startTime;
    private Integer maxResults;
    private String nextToken;

    @Data
    @Accessors(chain = true)
    public static class ListJobRunsRequestStartTime {
        private Long startTime;
        private Long endTime;
    }
}
