// Stand-in for the host's API: told when a git command fails.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.repository.Repository;

public class GitCommandExitHandler {
    private final Repository repository;

    public GitCommandExitHandler(I18nService i18nService, Repository repository) {
        this.repository = repository;
    }

    public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
        // Throws IllegalStateException; the host's handler throws its own command exceptions.
        throw new IllegalStateException("git " + command + " failed in repository " + repository.getId()
                + " with exit code " + exitCode + ": " + stdErr, thrown);
    }
}
