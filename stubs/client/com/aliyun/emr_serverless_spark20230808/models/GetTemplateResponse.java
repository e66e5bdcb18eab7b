// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetTemplateResponse {
    private Map<String, String> headers;
    private Integer statusCode;
    private GetTemplateResponseBody body;
}
