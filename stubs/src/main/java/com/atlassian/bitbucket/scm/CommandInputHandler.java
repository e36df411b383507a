// Stand-in for the host's API: feeds a command's standard input.
package com.atlassian.bitbucket.scm;

import java.io.OutputStream;

public interface CommandInputHandler {
    void process(OutputStream out);
    void complete();
    void setWatchdog(Watchdog watchdog);
}
