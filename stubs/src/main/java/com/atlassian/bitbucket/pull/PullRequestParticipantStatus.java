// Stand-in for the host's API: a reviewer's verdict.
package com.atlassian.bitbucket.pull;

public enum PullRequestParticipantStatus { APPROVED, NEEDS_WORK, UNAPPROVED }
