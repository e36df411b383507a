// Stand-in for the host's API: which commit to fetch.
package com.atlassian.bitbucket.commit;

import com.atlassian.bitbucket.repository.Repository;

/**
 * Only the repository and commit id are kept; Bitbucket's request carries further options.
 */
public class CommitRequest {
    private final Repository repository;
    private final String commitId;

    private CommitRequest(Builder b) {
        this.repository = b.repository;
        this.commitId = b.commitId;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getCommitId() {
        return commitId;
    }

    public static class Builder {
        private final Repository repository;
        private final String commitId;

        public Builder(Repository repository, String commitId) {
            this.repository = repository;
            this.commitId = commitId;
        }

        public CommitRequest build() {
            return new CommitRequest(this);
        }
    }
}
