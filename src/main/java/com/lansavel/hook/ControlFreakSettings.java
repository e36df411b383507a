/*
 * An immutable event object that holds a repository, a project, a user and a diff JSON string. Its
 * @Auditable annotation makes the platform audit it through ControlFreakEventConverter, at base
 * coverage, in the apps category.
 */
package com.lansavel.hook;

import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.bitbucket.event.annotation.Auditable;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

/**
 * All four fields are final and set only in the constructor, which does no null checks, so the
 * getters return exactly what the caller passed in.
 */
@Auditable(converter = ControlFreakEventConverter.class, coverageLevel = CoverageLevel.BASE, category = "bitbucket.service.audit.category.apps")
public class ControlFreakSettings {
    private final Repository repository;
    private final Project project;
    private final ApplicationUser applicationUser;
    private final String diffJson;

    public ControlFreakSettings(Repository repository, Project project, ApplicationUser applicationUser,
                                String diffJson) {
        this.repository = repository;
        this.project = project;
        this.applicationUser = applicationUser;
        this.diffJson = diffJson;
    }

    public Repository getRepository() {
        return repository;
    }

    public Project getProject() {
        return project;
    }

    public ApplicationUser getApplicationUser() {
        return applicationUser;
    }

    public String getDiffJson() {
        return diffJson;
    }
}
