// Stand-in for the host's API: one ref update of a push.
package com.atlassian.bitbucket.repository;

public interface RefChange {
    MinimalRef getRef();
    String getFromHash();
    String getToHash();
    RefChangeType getType();
}
