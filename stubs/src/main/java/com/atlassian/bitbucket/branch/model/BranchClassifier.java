// Stand-in for the host's API: tells the kind of a branch.
package com.atlassian.bitbucket.branch.model;

import com.atlassian.bitbucket.repository.MinimalRef;

public interface BranchClassifier {
    BranchType getType(MinimalRef ref);
}
