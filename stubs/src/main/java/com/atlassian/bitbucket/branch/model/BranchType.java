// Stand-in for the host's API: a kind of branch of the branch model.
package com.atlassian.bitbucket.branch.model;

public interface BranchType {
    String getId();
}
