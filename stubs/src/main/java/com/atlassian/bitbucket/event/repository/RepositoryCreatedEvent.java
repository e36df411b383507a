// Stand-in for the host's API: a repository was created.
package com.atlassian.bitbucket.event.repository;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryCreatedEvent {
    private final Repository repository;

    public RepositoryCreatedEvent(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
