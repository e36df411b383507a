// Stand-in for the host's API: a ref by id and display id.
package com.atlassian.bitbucket.repository;

public interface MinimalRef {
    String getId();
    String getDisplayId();
}
