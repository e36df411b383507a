// Stand-in for the host's API: refs of a repository changed.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryRefsChangedEvent {
    private final Repository repository;

    public RepositoryRefsChangedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
