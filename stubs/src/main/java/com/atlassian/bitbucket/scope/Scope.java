// Stand-in for the host's API: a scope of settings.
package com.atlassian.bitbucket.scope;

public interface Scope {
}
