// Stand-in for the host's API: a request to another server.
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET, POST }

    Request setConnectionTimeout(int millis);
    Request setSoTimeout(int millis);
    Request setHeader(String name, String value);
    Request setEntity(String body);
    String execute() throws ResponseException;
}
