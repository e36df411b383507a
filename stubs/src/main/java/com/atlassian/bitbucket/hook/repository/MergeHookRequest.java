// Stand-in for the host's API: a merge made by the host.
package com.atlassian.bitbucket.hook.repository;

public interface MergeHookRequest extends RepositoryHookRequest {
}
