// Stand-in for the host's API: kinds of ref.
package com.atlassian.bitbucket.repository;

public enum StandardRefType { BRANCH, TAG }
