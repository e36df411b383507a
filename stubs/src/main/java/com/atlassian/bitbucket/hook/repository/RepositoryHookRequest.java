// Stand-in for the host's API: a change the hooks are asked about.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.hook.ScmHookDetails;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;

import java.util.Collection;
import java.util.Optional;

public interface RepositoryHookRequest {
    Repository getRepository();
    Collection<RefChange> getRefChanges();
    boolean isDryRun();
    Optional<ScmHookDetails> getScmHookDetails();
}
