// Stand-in for the host's API: another server answered with an error status.
package com.atlassian.sal.api.net;

public class ResponseStatusException extends ResponseException {
    private final Response response;

    public ResponseStatusException(String message, Response response) {
        super(message);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
