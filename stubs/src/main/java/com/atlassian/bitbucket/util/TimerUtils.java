// Stand-in for the host's API: starts timers.
package com.atlassian.bitbucket.util;

public class TimerUtils {
    public static Timer start(String name) {
        final long start = System.nanoTime();
        return () -> org.slf4j.LoggerFactory.getLogger(TimerUtils.class)
                .debug(name + " took " + (System.nanoTime() - start) / 1000000 + "ms");
    }
}
