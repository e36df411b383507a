// Stand-in for the host's API: looks up repositories.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface RepositoryService {
    Repository getById(int id);
    Repository getBySlug(String projectKey, String slug);
    Page<Repository> findAll(PageRequest pageRequest);
    Page<Repository> findByProjectId(int projectId, PageRequest pageRequest);
    boolean isEmpty(Repository repository);
    long getSize(Repository repository);
}
