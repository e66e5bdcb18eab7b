// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lists job runs; unlike the SDK, no TeaModel parent or build(Map) factory.
 */
@Data
@Accessors(chain = true)
public class ListJobRunsResponseBody {
    private List<ListJobRunsResponseBodyJobRuns> jobRuns;

    @Data
    @Accessors(chain = true)
    public static class ListJobRunsResponseBodyJobRuns {
        private String jobRunId;
        private String name;
        private String codeType;
        private String state;
        private String resourceQueueId;
        private String releaseVersion;
        private Boolean fusion;
        private String webUI;
        private Long submitTime;
        private Long endTime;
    }
}
