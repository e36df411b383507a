// Stand-in for the host's API: one side of a pull request.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Ref;

public interface PullRequestRef extends Ref {
}
