// Stand-in for the host's API: the Jira kind of application.
package com.atlassian.applinks.api.application.jira;

public interface JiraApplicationType {
}
