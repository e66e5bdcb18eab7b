// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Holds template settings; unlike the SDK, no TeaModel parent or build(Map).
 */
@Data
@Accessors(chain = true)
public class Template {
    private String bizId;
    private String name;
    private String displaySparkVersion;
    private Boolean fusion;
    private Integer sparkDriverCores;
    private Long sparkDriverMemory;
    private Integer sparkExecutorCores;
    private Long sparkExecutorMemory;
    private List<TemplateSparkConf> sparkConf;

    @Data
    @Accessors(chain = true)
    public static class TemplateSparkConf {
        private String key;
        private String value;
    }
}
