// Stand-in for the host's API: a changed value of an audit record.
package com.atlassian.audit.entity;

public class ChangedValue {
    private final String key;
    private final String from;
    private final String to;

    public ChangedValue(String key, String from, String to) {
        this.key = key;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        return key + ": " + from + " -> " + to;
    }
}
