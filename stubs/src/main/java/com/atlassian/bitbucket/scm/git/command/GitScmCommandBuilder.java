// Stand-in for the host's API: builds a git command.
package com.atlassian.bitbucket.scm.git.command;

import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.revlist.GitRevListBuilder;

public interface GitScmCommandBuilder {
    GitScmCommandBuilder command(String command);
    GitScmCommandBuilder argument(String argument);
    GitScmCommandBuilder inputHandler(CommandInputHandler handler);
    GitScmCommandBuilder exitHandler(GitCommandExitHandler handler);
    <T> GitCommand<T> build(CommandOutputHandler<T> outputHandler);
    GitRevListBuilder revList();
}
