// Stand-in for the host's API: the pushing client's output.
package com.atlassian.bitbucket.hook;

import java.io.PrintWriter;

public interface ScmHookDetails {
    PrintWriter out();
}
