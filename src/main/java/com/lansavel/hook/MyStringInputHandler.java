/*
 * Feeds a fixed string to an SCM command's standard input. process writes the string as UTF-8,
 * flushes it and then closes the stream so the command sees end of input. complete and the
 * watchdog setters do nothing. closeNoThrow ignores a null argument and discards any IOException
 * from close.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.Watchdog;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public class MyStringInputHandler implements CommandInputHandler
{
    private String string;

    public MyStringInputHandler(String s)
    {
        string = s;
    }

    @Override
    public void complete()
    {
    }

    @Override
    public void process(OutputStream out)
    {
        OutputStreamWriter w = null;
        try
        {
            w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            w.write(string);
            w.flush();
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        finally
        {
            closeNoThrow(w);
        }
    }

    @Override
    public void setWatchdog(@Nonnull Watchdog watchdog)
    {
    }

    public void setWatchdog(com.atlassian.utils.process.Watchdog watchdog) {
    }

    public static void closeNoThrow(Closeable c)
    {
        try
        {
            if(c != null) c.close();
        }
        catch (IOException e)
        {/*discard*/}
    }
}
