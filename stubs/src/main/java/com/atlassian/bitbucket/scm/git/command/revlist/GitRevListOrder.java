// Stand-in for the host's API: rev-list orders.
package com.atlassian.bitbucket.scm.git.command.revlist;

public enum GitRevListOrder { DATE }
