// Stand-in for the host's API: a push.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.hook.ScmHookDetails;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;
import java.util.Optional;

public class SimpleRepositoryHookRequest implements RepositoryHookRequest {
    private final Repository repository;
    private final Collection<RefChange> refChanges;
    private final ScmHookDetails scmHookDetails;

    public SimpleRepositoryHookRequest(Repository repository, Collection<RefChange> refChanges, ScmHookDetails scmHookDetails) {
        this.repository = repository;
        this.refChanges = refChanges;
        this.scmHookDetails = scmHookDetails;
    }

    public Repository getRepository() {
        return repository;
    }

    public Collection<RefChange> getRefChanges() {
        return refChanges;
    }

    /**
     * Fixed at false in this stub, whereas the host's request reports whether the hook call is a
     * dry run.
     */
    public boolean isDryRun() {
        return false;
    }

    public Optional<ScmHookDetails> getScmHookDetails() {
        return Optional.ofNullable(scmHookDetails);
    }
}
