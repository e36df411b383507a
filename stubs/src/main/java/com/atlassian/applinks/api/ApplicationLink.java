// Stand-in for the host's API: a link to another application.
package com.atlassian.applinks.api;

import java.net.URI;

public interface ApplicationLink {
    ApplicationId getId();
    URI getDisplayUrl();
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
