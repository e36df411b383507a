// Stand-in for the host's API: a project of the host.
package com.atlassian.bitbucket.project;

public interface Project {
    int getId();
    String getKey();
    String getName();
    String getDescription();
    ProjectType getType();
}
