// Stand-in for the host's API: an author or reviewer of a pull request.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface PullRequestParticipant {
    ApplicationUser getUser();
    PullRequestParticipantStatus getStatus();
}
