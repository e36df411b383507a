// Stand-in for the host's API: a branch created or deleted in the host's UI.
package com.atlassian.bitbucket.event.branch;

import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;

public interface BranchHookRequest extends RepositoryHookRequest {
}
