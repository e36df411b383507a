/*
 * Pushes from clones of repository 2 and of a personal fork, and checks how the banner, the
 * default protections, the pull-request-only rule, history rewrites and exemptions decide each
 * push. push always uses the current clone field, so reassigning clone redirects the pushes that
 * follow. Exit code 1 means the push was refused, and the reasons are in f.out.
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

/** Scope, exemptions, banner and push policy, through real pushes. */
class PushPolicyTest {

    @TempDir
    Path tmp;

    HostFixture f;
    File clone;

    @BeforeEach
    void setUp() throws Exception {
        f = new HostFixture(tmp);
        clone = f.pushedClone(2, "bob");
    }

    int push(String user, String... refspecs) throws Exception {
        return f.push(clone, user, refspecs);
    }

    @Test
    void defaultsProtectTheDefaultBranch() throws Exception {
        // Deleting master is refused by default, and the rejection output includes the configured
        // banner.
        f.settings.put(Config.BANNER, "Read the team rules first.");
        assertEquals(1, push("bob", ":master"));
        assertTrue(f.out.contains("Push rejected by Control Freak") && f.out.contains("Read the team rules first."), f.out);
        assertTrue(f.out.contains("*** [master] deleting this branch is not allowed."), f.out);

        // Amending the pushed commit turns a forced push into a history rewrite, which is refused.
        f.git(clone, "bob", "commit", "-q", "--amend", "-m", "one again");
        assertEquals(1, push("bob", "+master"));
        assertTrue(f.out.contains("*** [master] rewriting history of this branch is not allowed."), f.out);

        // After a hard reset to the remote tip, a plain fast-forward commit is accepted.
        f.git(clone, "bob", "reset", "-q", "--hard", "origin/master");
        f.commit(clone, "bob", "a.txt", "2", "two");
        assertEquals(0, push("bob", "master"), f.out);
    }

    @Test
    void pullRequestOnlyBranchesAndMultipleRewrites() throws Exception {
        f.settings.put(Config.PUSH_POLICY_PRS_ONLY_ON, "f");
        assertEquals(1, push("bob", "master:feature/a"));
        assertTrue(f.out.contains("*** [feature/a] changes to this branch must go through pull requests."), f.out);
        // The new-branch exception lets alice through but not bob, until its user setting is set
        // to user.
        f.settings.put(Config.PUSH_POLICY_NEW_BRANCH_EXCEPTION_ENABLED, "yes");
        assertEquals(1, push("bob", "master:feature/a"));
        assertEquals(0, push("alice", "master:feature/a"), f.out);
        f.settings.put(Config.PUSH_POLICY_NEW_BRANCH_EXCEPTION_USER, "user");
        assertEquals(0, push("bob", "master:feature/b"), f.out);
        f.settings.remove(Config.PUSH_POLICY_PRS_ONLY_ON);

        // Both topic branches start at the same commit. After the amend, forcing both in one push
        // is refused while forcing one alone passes; the second amend makes topic/a a rewrite
        // again.
        f.commit(clone, "bob", "a.txt", "2", "two");
        assertEquals(0, push("bob", "master:topic/a", "master:topic/b"));
        f.git(clone, "bob", "commit", "-q", "--amend", "-m", "two again");
        assertEquals(1, push("bob", "+master:topic/a", "+master:topic/b"));
        assertTrue(f.out.contains("*** rewriting history of 2 branches in one push is not allowed."), f.out);
        assertEquals(0, push("bob", "+master:topic/a"), f.out);
        f.settings.put(Config.PUSH_POLICY_MULTI_REWRITES_ALLOWED, "yes");
        f.git(clone, "bob", "commit", "-q", "--amend", "-m", "two yet again");
        assertEquals(0, push("bob", "+master:topic/a", "+master:topic/b"), f.out);
    }

    @Test
    void exemptUsersAndDisabledKindsPass() throws Exception {
        assertEquals(0, push("bob", "master:release/1", "master:release/2"));
        assertEquals(1, push("bob", ":release/1"));
        // Adding bob's id 3 to the exempt users lets his deletion through.
        f.settings.put(Config.HOOK_EXEMPTIONS_USERS, "2,3");
        assertEquals(0, push("bob", ":release/1"), f.out);
        f.settings.remove(Config.HOOK_EXEMPTIONS_USERS);
        // The group exemption covers admin but not bob.
        f.settings.put(Config.HOOK_EXEMPTIONS_GROUPS, "[\"release-managers\"]");
        assertEquals(1, push("bob", ":release/2"));
        assertEquals(0, push("admin", ":release/2"), f.out);

        // a personal fork is checked only when enabled
        clone = f.clone(4, "fork");
        f.commit(clone, "alice", "b.txt", "1", "mine");
        assertEquals(0, push("alice", "master", "master:release/1", "master:release/2"), f.out);
        assertEquals(0, push("alice", ":release/1"), f.out);
        // Once forks are checked, a deletion like the one that just passed is refused.
        f.settings.put(Config.HOOK_ENABLED_FOR_PERSONAL_FORKS, "yes");
        assertEquals(1, push("alice", ":release/2"), f.out);
    }
}
