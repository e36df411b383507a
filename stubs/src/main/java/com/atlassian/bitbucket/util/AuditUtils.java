// Stand-in for the host's API: audit resources for repositories and projects.
package com.atlassian.bitbucket.util;

import com.atlassian.audit.entity.AuditResource;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;

public class AuditUtils {
    public static AuditResource auditResourceForRepository(Repository r) {
        return AuditResource.builder(r.getProject().getKey() + "/" + r.getSlug(), "REPOSITORY").id(String.valueOf(r.getId())).build();
    }

    public static AuditResource auditResourceForProject(Project p) {
        return AuditResource.builder(p.getKey(), "PROJECT").id(String.valueOf(p.getId())).build();
    }
}
