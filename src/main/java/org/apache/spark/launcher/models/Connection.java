/*
 * Lombok data holder for access credentials, service endpoints, region and workspace ids, and
 * queue, network, release and role settings used to reach the service.
 */
package org.apache.spark.launcher.models;

import lombok.Data;

@Data
public class Connection {
  private String accessKeyId;
  private String accessKeySecret;
  private String securityToken;
  private String endpoint;
  private String regionId;
  private String workspaceId;
  private String resourceQueueId;
  private String networkServiceId;
  private String releaseVersion;
  private String ossEndpoint;
  private String ramRoleName;
}
