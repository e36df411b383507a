// Stand-in for the host's API: looks up users and groups.
package com.atlassian.bitbucket.user;

import java.util.Set;

public interface UserService {
    ApplicationUser getUserById(int id, boolean includeInactive);
    ApplicationUser getUserByName(String name, boolean includeInactive);
    Set<ApplicationUser> getUsersById(Set<Integer> ids);
    ApplicationUser findUserByEmail(String email);
    ApplicationUser findUserByNameOrEmail(String nameOrEmail);
    boolean existsGroup(String group);
    boolean isUserInGroup(ApplicationUser user, String group);
}
