// Stand-in for the host's API: a commit.
package com.atlassian.bitbucket.commit;

public interface Commit {
    String getMessage();
}
