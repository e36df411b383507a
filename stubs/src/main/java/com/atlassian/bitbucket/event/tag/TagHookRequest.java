// Stand-in for the host's API: a tag created or deleted in the host's UI.
package com.atlassian.bitbucket.event.tag;

import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;

public interface TagHookRequest extends RepositoryHookRequest {
}
