// Stand-in for the host's API: a plain ref value.
package com.atlassian.bitbucket.repository;

public class SimpleMinimalRef implements MinimalRef {
    private final String id;
    private final String displayId;
    /**
     * Stored but never returned: this stub lacks getType, which the host's SimpleMinimalRef has.
     */
    private final StandardRefType type;

    private SimpleMinimalRef(Builder b) {
        this.id = b.id;
        this.displayId = b.displayId;
        this.type = b.type;
    }

    public String getId() {
        return id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public static class Builder {
        private String id;
        private String displayId;
        private StandardRefType type;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder displayId(String displayId) {
            this.displayId = displayId;
            return this;
        }

        public Builder type(StandardRefType type) {
            this.type = type;
            return this;
        }

        public SimpleMinimalRef build() {
            return new SimpleMinimalRef(this);
        }
    }
}
