// Stand-in for the host's API: marks an event that becomes an audit record.
package com.atlassian.bitbucket.event.annotation;

import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.bitbucket.audit.AuditEventConverter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Auditable {
    Class<? extends AuditEventConverter> converter();
    CoverageLevel coverageLevel();
    String category();
}
