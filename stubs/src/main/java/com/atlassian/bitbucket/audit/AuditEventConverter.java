// Stand-in for the host's API: turns an event into an audit record.
package com.atlassian.bitbucket.audit;

import com.atlassian.audit.entity.AuditEvent;

public interface AuditEventConverter<T> {
    AuditEvent convert(T event, AuditEvent.Builder builder);
}
