// Stand-in for the host's API: who is signed in.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface AuthenticationContext {
    ApplicationUser getCurrentUser();
}
