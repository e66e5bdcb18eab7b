// Stand-in for the serverless Spark service's client model, written from its callers.
package com.aliyun.emr_serverless_spark20230808.models;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Holds SQL statement results; unlike the SDK, no TeaModel parent or build(Map) factory.
 */
@Data
@Accessors(chain = true)
public class GetSqlStatementResponseBody {
    private GetSqlStatementResponseBodyData data;

    @Data
    @Accessors(chain = true)
    public static class GetSqlStatementResponseBodyData {
        private String statementId;
        private String state;
        private String sqlErrorCode;
        private String sqlErrorMessage;
        private List<GetSqlStatementResponseBodyDataSqlOutputs> sqlOutputs;
    }

    @Data
    @Accessors(chain = true)
    public static class GetSqlStatementResponseBodyDataSqlOutputs {
        private String schema;
        private String rows;
    }
}
