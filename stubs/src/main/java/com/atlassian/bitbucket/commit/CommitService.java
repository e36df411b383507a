// Stand-in for the host's API: commits.
package com.atlassian.bitbucket.commit;

public interface CommitService {
    Commit getCommit(CommitRequest request);
}
