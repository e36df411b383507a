// Stand-in for the host's API: collects a command's output as text.
package com.atlassian.bitbucket.io;

import com.atlassian.bitbucket.scm.CommandOutputHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Its output is the whole output, stripped of surrounding white space: the callers read many lines from it. */
public class SingleLineOutputHandler implements CommandOutputHandler<String> {
    private String output;

    public void process(InputStream in) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            output = buf.toString(StandardCharsets.UTF_8).strip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void complete() {
    }

    public String getOutput() {
        return output;
    }
}
