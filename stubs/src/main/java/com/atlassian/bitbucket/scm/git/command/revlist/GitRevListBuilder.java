// Stand-in for the host's API: builds a git rev-list command.
package com.atlassian.bitbucket.scm.git.command.revlist;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandExitHandler;

public interface GitRevListBuilder {
    GitRevListBuilder branches(boolean branches);
    GitRevListBuilder tags(boolean tags);
    GitRevListBuilder order(GitRevListOrder order);
    GitRevListBuilder format(String format);
    GitRevListBuilder limit(int limit);
    GitRevListBuilder exitHandler(GitCommandExitHandler handler);
    <T> GitCommand<T> build(CommandOutputHandler<T> outputHandler);
}
