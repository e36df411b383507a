// Stand-in for the host's API: watches a running command.
package com.atlassian.bitbucket.scm;

public interface Watchdog {
}
