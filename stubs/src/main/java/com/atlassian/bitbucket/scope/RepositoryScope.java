// Stand-in for the host's API: the scope of one repository.
package com.atlassian.bitbucket.scope;

import com.atlassian.bitbucket.repository.Repository;

public class RepositoryScope implements Scope {
    private final Repository repository;

    public RepositoryScope(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
