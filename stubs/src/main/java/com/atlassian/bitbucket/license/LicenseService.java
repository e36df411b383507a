// Stand-in for the host's API: the host's own user licence.
package com.atlassian.bitbucket.license;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface LicenseService {
    boolean canLogin(ApplicationUser user);
}
