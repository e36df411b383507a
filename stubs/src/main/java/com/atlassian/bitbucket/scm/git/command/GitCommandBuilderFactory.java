// Stand-in for the host's API: makes git command builders.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.repository.Repository;

public interface GitCommandBuilderFactory {
    GitScmCommandBuilder builder(Repository repository);
}
