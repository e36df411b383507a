// Stand-in for the host's API: avatar links.
package com.atlassian.bitbucket.avatar;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface AvatarService {
    String getUrlForPerson(ApplicationUser user, AvatarRequest request);
}
