// Stand-in for the host's API: the host's own properties.
package com.atlassian.bitbucket.server;

import java.net.URI;

public interface ApplicationPropertiesService {
    URI getBaseUrl();
    String getBuildVersion();
}
