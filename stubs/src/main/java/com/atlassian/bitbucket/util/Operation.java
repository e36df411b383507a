// Stand-in for the host's API: work run under another security context.
package com.atlassian.bitbucket.util;

public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
