// Stand-in for the host's API: a named timer.
package com.atlassian.bitbucket.util;

public interface Timer extends AutoCloseable {
    @Override
    void close();
}
