// Stand-in for the host's API: the branch model of a repository.
package com.atlassian.bitbucket.branch.model;

import com.atlassian.bitbucket.repository.Branch;

import java.util.Set;

public interface BranchModel {
    Branch getDevelopment();
    Branch getProduction();
    Set<BranchType> getTypes();
    BranchClassifier getClassifier();
}
