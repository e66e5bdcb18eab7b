// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Carries job-submission settings; unlike the SDK, this stub has no TeaModel parent or static
 * build(Map) factory.
 */
@Data
@Accessors(chain = true)
public class StartJobRunRequest {
    private String regionId;
    private String clientToken;
    private String name;
    private String codeType;
    private String releaseVersion;
    private String displayReleaseVersion;
    private Boolean fusion;
    private String resourceQueueId;
    private JobDriver jobDriver;
    private StartJobRunRequestConfigurationOverrides configurationOverrides;
    private List<Tag> tags;
    private Integer executionTimeoutSeconds;

    @Data
    @Accessors(chain = true)
    public static class StartJobRunRequestConfigurationOverrides {
        private List<StartJobRunRequestConfigurationOverridesConfigurations> configurations;
    }

    @Data
    @Accessors(chain = true)
    public static class StartJobRunRequestConfigurationOverridesConfigurations {
        private String configFileName;
        private String configItemKey;
        private String configItemValue;
    }
}
