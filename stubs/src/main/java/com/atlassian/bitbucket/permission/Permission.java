// Stand-in for the host's API: the permissions.
package com.atlassian.bitbucket.permission;

public enum Permission {
    LICENSED_USER, PROJECT_READ, PROJECT_WRITE, PROJECT_ADMIN, REPO_READ, REPO_WRITE, REPO_ADMIN, ADMIN, SYS_ADMIN
}
