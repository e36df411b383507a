// Stand-in for the host's API: the application links.
package com.atlassian.applinks.api;

public interface ApplicationLinkService {
    Iterable<ApplicationLink> getApplicationLinks(Class<?> type);
}
