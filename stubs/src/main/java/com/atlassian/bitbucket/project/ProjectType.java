// Stand-in for the host's API: the kinds of project.
package com.atlassian.bitbucket.project;

public enum ProjectType { NORMAL, PERSONAL }
