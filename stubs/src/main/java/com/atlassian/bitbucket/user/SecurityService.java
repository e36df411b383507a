// Stand-in for the host's API: runs work with other permissions or as another user.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

import java.util.Set;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
    EscalatedSecurityContext withPermissions(Set<Permission> permissions, String reason);
    EscalatedSecurityContext impersonating(ApplicationUser user, String reason);
}
