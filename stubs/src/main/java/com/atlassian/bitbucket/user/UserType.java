// Stand-in for the host's API: the kinds of user.
package com.atlassian.bitbucket.user;

public enum UserType { NORMAL, SERVICE }
