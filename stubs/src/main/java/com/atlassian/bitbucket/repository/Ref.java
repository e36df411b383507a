// Stand-in for the host's API: a ref with its latest commit.
package com.atlassian.bitbucket.repository;

public interface Ref extends MinimalRef {
    String getLatestCommit();
}
