// Stand-in for the API client runtime's per-call options, written from its callers.
package com.aliyun.teautil.models;

import lombok.Data;

@Data
public class RuntimeOptions {
}
