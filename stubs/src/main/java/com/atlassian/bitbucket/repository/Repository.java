// Stand-in for the host's API: a repository of the host.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public interface Repository {
    int getId();
    String getSlug();
    String getName();
    String getDescription();
    Project getProject();
    boolean isFork();
    boolean isPublic();
    Repository getOrigin();
}
