// Stand-in for the host's API: the default branch does not exist yet.
package com.atlassian.bitbucket.repository;

public class NoDefaultBranchException extends RuntimeException {
    private final String branchName;

    public NoDefaultBranchException(String branchName) {
        super("The default branch " + branchName + " does not exist");
        this.branchName = branchName;
    }

    public String getBranchName() {
        return branchName;
    }
}
