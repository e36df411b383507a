// Stand-in for the host's API: permission checks.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

public interface PermissionService {
    boolean hasGlobalPermission(Permission permission);
    boolean hasGlobalPermission(ApplicationUser user, Permission permission);
    boolean hasProjectPermission(Project project, Permission permission);
    boolean hasProjectPermission(ApplicationUser user, Project project, Permission permission);
    boolean hasProjectPermission(ApplicationUser user, int projectId, Permission permission);
    boolean hasRepositoryPermission(Repository repository, Permission permission);
    boolean hasRepositoryPermission(int repositoryId, Permission permission);
    boolean hasRepositoryPermission(ApplicationUser user, Repository repository, Permission permission);
    boolean hasRepositoryPermission(ApplicationUser user, int repositoryId, Permission permission);
}
