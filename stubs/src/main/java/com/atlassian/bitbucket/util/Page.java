// Stand-in for the host's API: one page of results.
package com.atlassian.bitbucket.util;

public interface Page<T> {
    Iterable<T> getValues();
    boolean getIsLastPage();
    PageRequest getNextPageRequest();
}
