// Stand-in for the host's API: an object an audit record is about.
package com.atlassian.audit.entity;

public class AuditResource {
    private final String name;
    private final String type;
    private final String id;

    private AuditResource(String name, String type, String id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    @Override
    public String toString() {
        return type + " " + name + (id != null ? " (" + id + ")" : "");
    }

    public static class Builder {
        private final String name;
        private final String type;
        private String id;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public AuditResource build() {
            return new AuditResource(name, type, id);
        }
    }
}
