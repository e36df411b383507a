/*
 * Reads the text of a .gitmodules file line by line and collects the value of each path key that
 * appears under a [submodule ...] header. Duplicate paths collapse in the set, and null or blank
 * input returns an empty set.
 */
package com.lansavel.hook;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class SubmoduleConfigParser {

    /** Given the bytes written to <tt>.gitmodules</tt>, report which
     * <tt>path</tt>s are claimed by submodule entries.
     * Example:
     * <pre>
     *     [submodule "modules/example-lib"]
     *         path = modules/example-lib
     *         url = git@git.example:team/example-lib.git
     * </pre>
     */ 
    public static Set<String> paths(String config) {
        Set<String> paths = new HashSet<>();

        config = config != null ? config.trim() : "";

        boolean insideSubmoduleSection = false;
        if (!"".equals(config)) {
            StringReader sr = new StringReader(config);
            BufferedReader br = new BufferedReader(sr);
            String line;
            while ( (line = C.readLine(br)) != null) {
                line = line.trim();
                if ("".equals(line)) continue;

                // Any new section header resets the flag, so a path key under [core] after a
                // submodule section is ignored.
                if (line.startsWith("[")) insideSubmoduleSection = line.startsWith("[submodule ");
                if (insideSubmoduleSection && line.startsWith("path")) {
                    line = line.substring(4).trim();
                    // A key like "pathx = y" leaves "x = y" after dropping "path" and is skipped
                    // here, while "path=mod" yields "mod".
                    if (line.startsWith("=")) {
                        line = line.substring(1).trim();
                        if ( ! "".equals(line)) paths.add(line);
                    }
                }
            }
        }

        return paths;
    }
}
