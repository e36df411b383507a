// Stand-in for the host's API: a request over an application link.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

public interface ApplicationLinkRequest extends Request {
}
