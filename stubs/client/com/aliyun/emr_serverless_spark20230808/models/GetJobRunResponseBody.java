// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Holds job-run fields; unlike the SDK, no TeaModel parent or build(Map) factory.
 */
@Data
@Accessors(chain = true)
public class GetJobRunResponseBody {
    private JobRun jobRun;

    @Data
    @Accessors(chain = true)
    public static class JobRun {
        private String jobRunId;
        private String name;
        private String codeType;
        private String state;
        private String releaseVersion;
        private Boolean fusion;
        private String webUI;
        private Long submitTime;
        private Long endTime;
        private JobRunLog log;
    }

    @Data
    @Accessors(chain = true)
    public static class JobRunLog {
        private String stdout;
        private String stderr;
    }
}
