// Stand-in for the host's API: a hook asked before a change lands.
package com.atlassian.bitbucket.hook.repository;

public interface PreRepositoryHook {
    RepositoryHookResult preUpdate(PreRepositoryHookContext context, RepositoryHookRequest request);
}
