// Stand-in for the host's API: the user has no credentials for a link.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    public CredentialsRequiredException(String message) {
        super(message);
    }
}
