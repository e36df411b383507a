// Stand-in for the host's API: a hook's answer.
package com.atlassian.bitbucket.hook.repository;

/**
 * This stub keeps a single summary and detailed message per result, whereas Bitbucket's result
 * holds a list of vetoes.
 */
public class RepositoryHookResult {
    private final boolean accepted;
    private final String summaryMessage;
    private final String detailedMessage;

    private RepositoryHookResult(boolean accepted, String summaryMessage, String detailedMessage) {
        this.accepted = accepted;
        this.summaryMessage = summaryMessage;
        this.detailedMessage = detailedMessage;
    }

    public static RepositoryHookResult accepted() {
        return new RepositoryHookResult(true, null, null);
    }

    public static RepositoryHookResult rejected(String summaryMessage, String detailedMessage) {
        return new RepositoryHookResult(false, summaryMessage, detailedMessage);
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getSummaryMessage() {
        return summaryMessage;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }
}
