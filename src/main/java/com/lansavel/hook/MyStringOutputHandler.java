/*
 * Serves as the command-output callback by reading the whole stream in process and keeping it as
 * one stripped string, which getOutput returns. Before process runs, getOutput gives null, and
 * complete and both setWatchdog overloads do nothing.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.Watchdog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;

/**
 * Collects a command's whole output, every line of it, as UTF-8 text stripped of surrounding
 * white space.
 */
public class MyStringOutputHandler implements CommandOutputHandler<String>
{
    private String string;

    @Override
    public void process(InputStream in)
    {
        try
        {
            // strip removes all Unicode white space at both ends, not only the characters up to
            // U+0020 that trim removes.
            string = Bytes.streamToString(in).strip();
        }
        catch (IOException ioe)
        {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    public void complete()
    {
    }

    @Override
    public String getOutput()
    {
        return string;
    }

    public void setWatchdog(@Nonnull Watchdog watchdog)
    {
    }

    public void setWatchdog(com.atlassian.utils.process.Watchdog watchdog) {
    }
}
