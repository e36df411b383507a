// Stand-in for the host's API: which page to fetch.
package com.atlassian.bitbucket.util;

public interface PageRequest {
    int getStart();
    int getLimit();
}
