// Stand-in for the host's API: a project's link to a project of another application.
package com.atlassian.applinks.api;

public interface EntityLink {
    String getKey();
}
