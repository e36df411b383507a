// Stand-in for the host's API: reads a command's standard output.
package com.atlassian.bitbucket.scm;

import java.io.InputStream;

public interface CommandOutputHandler<T> {
    void process(InputStream in);
    void complete();
    T getOutput();
}
