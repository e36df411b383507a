// Stand-in for the host's API: how a job run ended.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private final boolean success;

    private JobRunnerResponse(boolean success) {
        this.success = success;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true);
    }

    public boolean isSuccess() {
        return success;
    }
}
