// Stand-in for the host's API: branch models.
package com.atlassian.bitbucket.branch.model;

import com.atlassian.bitbucket.repository.Repository;

public interface BranchModelService {
    BranchModel getModel(Repository repository);
}
