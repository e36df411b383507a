// Stand-in for the host's API: a pull-request merge.
package com.atlassian.bitbucket.hook.repository;

import com.atlassian.bitbucket.pull.PullRequest;

public interface PullRequestMergeHookRequest extends MergeHookRequest {
    PullRequest getPullRequest();
}
