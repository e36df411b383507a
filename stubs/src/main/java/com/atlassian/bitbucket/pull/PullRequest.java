// Stand-in for the host's API: a pull request.
package com.atlassian.bitbucket.pull;

import java.util.Set;

public interface PullRequest {
    long getId();
    PullRequestRef getFromRef();
    PullRequestRef getToRef();
    Set<PullRequestParticipant> getReviewers();
}
