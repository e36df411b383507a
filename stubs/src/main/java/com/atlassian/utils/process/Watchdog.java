// Stand-in for the host's API: watches a running process.
package com.atlassian.utils.process;

public interface Watchdog {
}
