// Stand-in for the host's API: a version number.
package com.atlassian.bitbucket.util;

public class Version {
    private final String version;

    public Version(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
