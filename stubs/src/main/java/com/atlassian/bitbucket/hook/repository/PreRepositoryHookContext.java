// Stand-in for the host's API: the context of a hook call.
package com.atlassian.bitbucket.hook.repository;

public interface PreRepositoryHookContext {
}
