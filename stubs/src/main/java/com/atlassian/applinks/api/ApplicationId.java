// Stand-in for the host's API: the id of an application link.
package com.atlassian.applinks.api;

public final class ApplicationId {
    private final String id;

    public ApplicationId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
