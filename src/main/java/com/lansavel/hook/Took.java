/*
 * Times a git command. println builds the text "git <cmd> <args>" and constructs a Took whose
 * start time is fixed at that moment. done then takes the elapsed milliseconds and formats a line
 * with date, duration and caller.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.repository.Repository;

import java.util.Date;
import java.util.List;

public class Took {

    public static final boolean DEBUG = false;
    /**
     * Captured at construction, so timing starts when println is called.
     */
    private final long start = System.currentTimeMillis();
    private final String cmd;
    private final String callingPoint;

    public static class Message {
        final Repository r;
        final String msg;

        public Message(Repository repository, String msg) {
            this.r = repository;
            this.msg = msg;
        }
    }

    private Took(Class clazz, String method, String cmd) {
        callingPoint = clazz.getCanonicalName() + "." + method;
        this.cmd = cmd;
    }

    public void done(Repository repository) {
        long took = System.currentTimeMillis() - start;
        String line = new Date()
                + " [Took=" + took + "ms, Caller=" + callingPoint + "] " + cmd;
    }

    public static Took println(Class clazz, String method, String cmd, List<String> args) {
        StringBuilder buf = new StringBuilder(64);
        if (args != null) {
            for (String arg : args) {
                buf.append(arg).append(" ");
            }
        }
        // Args ["-n","1"] with cmd "log" give "git log -n 1"; null args leave "git log " with a
        // trailing space.
        return new Took(clazz, method, "git " + cmd + " " + buf.toString().trim());
    }

}
