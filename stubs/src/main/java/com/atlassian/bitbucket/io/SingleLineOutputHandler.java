// Stand-in for the host's API: keeps the first line of a command's output.
package com.atlassian.bitbucket.io;

import com.atlassian.bitbucket.scm.CommandOutputHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Its output is the first line of the output, without its line end; null when there is none. */
public class SingleLineOutputHandler implements CommandOutputHandler<String> {
    private String output;

    public void process(InputStream in) {
        try {
            output = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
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
