// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateSessionClusterRequest {
    private String regionId;
    private String clientToken;
    private String name;
    private String kind;
    private String queueName;
    private String releaseVersion;
    private String displayReleaseVersion;
    private Boolean fusion;
    private List<CreateSessionClusterRequestApplicationConfigs> applicationConfigs;
    private CreateSessionClusterRequestAutoStartConfiguration autoStartConfiguration;
    private CreateSessionClusterRequestAutoStopConfiguration autoStopConfiguration;

    @Data
    @Accessors(chain = true)
    public static class CreateSessionClusterRequestApplicationConfigs {
        private String configFileName;
        private String configItemKey;
        private String configItemValue;
    }

    @Data
    @Accessors(chain = true)
    public static class CreateSessionClusterRequestAutoStartConfiguration {
        private Boolean enable;
    }

    @Data
    @Accessors(chain = true)
    public static class CreateSessionClusterRequestAutoStopConfiguration {
        private Boolean enable;
        private Integer idleTimeoutMinutes;
    }
}
