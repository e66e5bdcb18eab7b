// Stand-in for the object storage client's object model, written from its callers.
package com.aliyun.oss.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OSSObject implements Closeable {
    private String bucketName;
    private String key;
    private InputStream objectContent;

    @Override
    public void close() throws IOException {
        if (objectContent != null) {
            objectContent.close();
        }
    }
}
