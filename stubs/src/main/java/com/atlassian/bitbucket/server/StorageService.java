// Stand-in for the host's API: where the host keeps files.
package com.atlassian.bitbucket.server;

import java.nio.file.Path;

public interface StorageService {
    Path getTempDir();
}
