// Stand-in for the host's API: a pull request.
package com.atlassian.bitbucket.pull;

public interface PullRequest {
    PullRequestRef getFromRef();
}
