// Stand-in for the host's API: a git command ready to run.
package com.atlassian.bitbucket.scm.git.command;

public interface GitCommand<T> {
    T call();
    GitCommand<T> synchronous();
}
