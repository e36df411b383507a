/*
 * Tests the Jira-backed commit and branch rules end to end. setUp switches the Jira rules on for a
 * fresh clone, and each step makes a commit, pushes it, and checks the exit code and output lines
 * about an issue's existence, status, assignee or JQL match. Later steps also cover the
 * credentials of service accounts and Jira keys in new branch names.
 */
package com.lansavel.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostFixture;

/** Rules that ask Jira, against the Jira issues of the data file, through real pushes. */
class JiraIssueRulesTest {

    @TempDir
    Path tmp;

    HostFixture f;
    File clone;

    @BeforeEach
    void setUp() throws Exception {
        f = new HostFixture(tmp);
        clone = f.pushedClone(1, "bob");
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "H");
    }

    /**
     * passes and refused each make an empty commit with the given message. refused also resets to
     * origin/master, so later pushes carry only their own commit.
     */
    void passes(String user, String message) throws Exception {
        f.git(clone, user, "commit", "-q", "--allow-empty", "-m", message);
        assertEquals(0, f.push(clone, user, "master"), f.out);
    }

    void refused(String user, String message, String line) throws Exception {
        f.git(clone, user, "commit", "-q", "--allow-empty", "-m", message);
        assertEquals(1, f.push(clone, user, "master"), f.out);
        assertTrue(f.out.contains("*** ") && f.out.contains(line), f.out);
        f.git(clone, user, "reset", "-q", "--hard", "origin/master");
    }

    @Test
    void referencedIssuesMustExistBeOpenAssignedAndMatchTheJql() throws Exception {
        refused("bob", "[ABC-99] typo", "[master] commit ");
        // The refusal is checked in two parts: the commit prefix inside refused, and the issue
        // text here.
        assertTrue(f.out.contains(": Jira issue ABC-99 does not exist."), f.out);
        passes("bob", "[ABC-1] work");
        assertTrue(f.out.contains("Queried Jira as [bob <bob@example.com>]."), f.out);
        passes("bob", "[OLD-5] moved issue");
        refused("bob", "[ABC-3] late", "Jira issue ABC-3 has status Done.");

        // Author matching is on for one step only and then removed, so the JQL steps below do not
        // also check assignees.
        f.settings.put(Config.JIRAS_MATCH_AUTHOR, "yes");
        refused("bob", "[ABC-2] not mine", "Jira issue ABC-2 is assigned to alice@example.com, not to the author bob@example.com.");
        f.settings.remove(Config.JIRAS_MATCH_AUTHOR);

        f.settings.put(Config.JIRAS_MATCH_JQL, "yes");
        f.settings.put(Config.JIRAS_JQL, "status in (Open, \"To Do\") AND project = ABC");
        refused("bob", "[ABC-1] in progress", "Jira issue ABC-1 does not match the JQL: status in (Open, \"To Do\") AND project = ABC");
        passes("bob", "[ABC-2] open");
        f.settings.put(Config.JIRAS_JQL, "assignee = bob");
        // An error answer from Jira becomes a refusal that quotes the HTTP status; the push does
        // not pass.
        refused("bob", "[ABC-2] open", "Jira: Bad Jira HTTP POST=400");
    }

    @Test
    void serviceAccountsUseTheImpersonatorAndBranchKeysMustExist() throws Exception {
        // A service account with no Jira credentials is refused, and the output adds a line
        // telling it where to authorize Bitbucket.
        refused("ci-bot", "[ABC-1] build", "Jira: Missing Jira credentials (0) ");
        assertTrue(f.out.contains(" - authorize Bitbucket at http://127.0.0.1:7990/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=jira-link-1"), f.out);
        // Setting an impersonator for service accounts lets the same commit pass. The output then
        // names the impersonated user instead of the pusher.
        f.settings.put(Config.JIRA_IMPERSONATOR, "@1");
        f.settings.put(Config.JIRA_IMPERSONATOR_WHEN, "for_service_accounts");
        passes("ci-bot", "[ABC-1] build");
        assertTrue(f.out.contains("Queried Jira impersonating [admin <admin@example.com>]."), f.out);

        f.settings.put(Config.BRANCH_CREATES_MATCH_JIRA, "yes");
        f.settings.put(Config.BRANCH_CREATES_MATCH_JIRA_DEEP, "yes");
        // The refspec creates a server branch whose name carries a key that does not exist, which
        // the deep check refuses. A name with ABC-1 is accepted.
        assertEquals(1, f.push(clone, "bob", "master:feature/ABC-99-typo"));
        assertTrue(f.out.contains("*** [feature/ABC-99-typo] the Jira issue key of the branch name does not exist."), f.out);
        assertEquals(0, f.push(clone, "bob", "master:feature/ABC-1-login"), f.out);
    }
}
