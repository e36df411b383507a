// Stand-in for the host's API: how a job run ended.
package com.atlassian.scheduler;

public class JobRunnerResponse {

    public static JobRunnerResponse success() {
        return new JobRunnerResponse();
    }
}
