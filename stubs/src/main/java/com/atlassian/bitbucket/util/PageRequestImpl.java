// Stand-in for the host's API: a page request by start and limit.
package com.atlassian.bitbucket.util;

public class PageRequestImpl implements PageRequest {
    private final int start;
    private final int limit;

    public PageRequestImpl(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
