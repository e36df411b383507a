// Stand-in for the host's API: looks up projects.
package com.atlassian.bitbucket.project;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface ProjectService {
    Project getById(int id);
    Project getByKey(String key);
    Page<Project> findAll(PageRequest pageRequest);
}
