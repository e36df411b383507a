// Stand-in for the host's API: a response from another server.
package com.atlassian.sal.api.net;

public interface Response {
    int getStatusCode();
    String getResponseBodyAsString() throws ResponseException;
}
