// Stand-in for the host's API: an audit record.
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.List;

public class AuditEvent {
    private final String action;
    private final List<AuditResource> affectedObjects;
    private final List<ChangedValue> changedValues;

    private AuditEvent(Builder b) {
        this.action = b.action;
        this.affectedObjects = b.affectedObjects;
        this.changedValues = b.changedValues;
    }

    @Override
    public String toString() {
        return "action=" + action + " affected=" + affectedObjects + " changed=" + changedValues;
    }

    public static class Builder {
        private String action;
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<ChangedValue> changedValues = new ArrayList<>();

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder affectedObject(AuditResource resource) {
            affectedObjects.add(resource);
            return this;
        }

        public Builder changedValue(ChangedValue value) {
            changedValues.add(value);
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(this);
        }
    }
}
