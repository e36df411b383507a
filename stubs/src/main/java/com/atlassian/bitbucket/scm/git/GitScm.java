// Stand-in for the host's API: the git installation.
package com.atlassian.bitbucket.scm.git;

import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.util.Version;

import java.util.Optional;

public interface GitScm {
    Optional<Version> getVersion();
    GitCommandBuilderFactory getCommandBuilderFactory();
}
