// Stand-in for the host's API: a user of the host.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();
    String getName();
    String getEmailAddress();
    String getDisplayName();
    boolean isActive();
    UserType getType();
}
