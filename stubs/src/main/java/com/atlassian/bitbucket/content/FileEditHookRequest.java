// Stand-in for the host's API: a file edited in the host's UI.
package com.atlassian.bitbucket.content;

import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;

public interface FileEditHookRequest extends RepositoryHookRequest {
}
