// Stand-in for the host's API: a request to another server failed.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }
}
