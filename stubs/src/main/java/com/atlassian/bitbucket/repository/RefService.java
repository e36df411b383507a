// Stand-in for the host's API: refs of a repository.
package com.atlassian.bitbucket.repository;

public interface RefService {
    Branch getDefaultBranch(Repository repository);
}
