// Stand-in for the host's API: the details of one job run.
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
