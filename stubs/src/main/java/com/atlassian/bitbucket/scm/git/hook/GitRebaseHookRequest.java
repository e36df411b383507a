// Stand-in for the host's API: a rebase made by the host.
package com.atlassian.bitbucket.scm.git.hook;

import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;

public interface GitRebaseHookRequest extends RepositoryHookRequest {
}
