// Stand-in for the host's API: file helpers.
package com.atlassian.bitbucket.util;

import java.io.File;

public class FileUtils {
    public static File mkdir(File parent, String name) {
        File dir = new File(parent, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Could not create " + dir);
        }
        return dir;
    }
}
