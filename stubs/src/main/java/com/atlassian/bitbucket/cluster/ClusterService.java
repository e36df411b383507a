// Stand-in for the host's API: the cluster this node is in.
package com.atlassian.bitbucket.cluster;

public interface ClusterService {
    ClusterInformation getInformation();
    String getNodeId();
}
