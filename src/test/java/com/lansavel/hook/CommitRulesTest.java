/*
 * Tests the general commit rules end to end. Each test changes the hook settings map of a
 * HostFixture, makes commits in a local clone, pushes them, and checks the exit code and the text
 * captured in f.out. Settings stay in force for the rest of a test, so each step depends on what
 * earlier steps left switched on or removed.
 */
package com.lansavel.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostFixture;

/** General commit rules, through real pushes. */
class CommitRulesTest {

    @TempDir
    Path tmp;

    HostFixture f;
    File clone;

    /**
     * A fresh fixture and clone are built before each test in its own temporary directory, so
     * settings from one test never reach another.
     */
    @BeforeEach
    void setUp() throws Exception {
        f = new HostFixture(tmp);
        clone = f.pushedClone(2, "bob");
    }

    /**
     * Expects the push to fail with exit code 1 and an output naming both a commit and the given
     * rule text. It then hard-resets the clone to origin/master so the refused commit does not
     * ride along in the next push.
     */
    void refused(String user, String line) throws Exception {
        assertEquals(1, f.push(clone, user, "master"), f.out);
        assertTrue(f.out.contains("*** [master] commit ") && f.out.contains(line), f.out);
        f.git(clone, user, "reset", "-q", "--hard", "origin/master");
    }

    String commitAs(String name, String email, String message) throws Exception {
        // The -c options set the committer and --author sets the author, so both carry the given
        // name and e-mail for the identity checks.
        f.git(clone, "bob", "-c", "user.name=" + name, "-c", "user.email=" + email, "commit", "-q", "--allow-empty",
                "--author", name + " <" + email + ">", "-m", message);
        return f.git(clone, "bob", "rev-parse", "HEAD").trim();
    }

    @Test
    void identitiesAndMessagesAreChecked() throws Exception {
        f.settings.put(Config.AUTHOR_VALIDATE, "yes");
        // With author validation on, an e-mail unknown to Bitbucket is refused first. A known
        // e-mail under the wrong display name is refused next.
        commitAs("Mallory", "mallory@example.com", "sneaky");
        refused("bob", "the author e-mail of Mallory <mallory@example.com> belongs to no Bitbucket user.");
        commitAs("Bobby", "bob@example.com", "nickname");
        refused("bob", "the author name of Bobby <bob@example.com> is not the name of Bitbucket user bob.");
        // Checking the e-mail only drops the name check, so the same nickname commit now passes.
        f.settings.put(Config.VALIDATE_EMAIL_ONLY, "yes");
        commitAs("Bobby", "bob@example.com", "nickname");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);

        f.settings.put(Config.COMMITTER_IS_CURRENT_USER, "yes");
        f.commit(clone, "alice", "b.txt", "1", "by alice");
        refused("bob", "the committer Alice Developer <alice@example.com> is not the pushing user.");
        f.settings.remove(Config.COMMITTER_IS_CURRENT_USER);

        f.settings.put(Config.COMMIT_MESSAGE_MAX_LENGTH, "10");
        // "ten chars!" is exactly 10 characters, so a message at the limit passes. The
        // 22-character message that follows is refused.
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "-m", "ten chars!");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);
        f.commit(clone, "bob", "b.txt", "2", "far too long a message");
        refused("bob", "the message is 22 characters long, more than the limit of 10.");
    }

    @Test
    void foxtrotMergesAndEmptyCommitsAreRefused() throws Exception {
        File other = f.clone(2, "other");
        f.commit(other, "alice", "o.txt", "1", "theirs");
        assertEquals(0, f.push(other, "alice", "master"));
        f.commit(clone, "bob", "m.txt", "1", "mine");
        // Pulling with --no-rebase makes a merge whose first parent is the local commit rather
        // than the old remote tip, which the push refuses as a foxtrot merge.
        f.git(clone, "bob", "pull", "-q", "--no-rebase", "--no-edit", "origin", "master");
        assertEquals(1, f.push(clone, "bob", "master"));
        assertTrue(f.out.contains("*** [master] foxtrot merge: the old tip "), f.out);
        f.git(clone, "bob", "reset", "-q", "--hard", "origin/master");
        f.git(clone, "bob", "merge", "-q", "--no-ff", "--no-edit", "HEAD~1");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);

        f.settings.put(Config.COMMIT_POLICY_NO_EMPTIES_ON, "H");
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "-m", "nothing");
        refused("bob", "empty commits are not allowed.");
    }

    @Test
    void largeAndBlockedFilesAreRefusedOutsideTheWhitelist() throws Exception {
        f.settings.put(Config.COMMIT_POLICY_BLOCK_LARGE, "yes");
        f.settings.put(Config.COMMIT_POLICY_MAX_SIZE, "100");
        // A 200-byte file against a 100-byte limit, and the refusal names both sizes.
        f.commit(clone, "bob", "big.bin", "x".repeat(200), "big");
        refused("bob", "file big.bin is 200 bytes, larger than the limit of 100 bytes. Consider storing it with Git LFS.");
        // With the LFS hint off, the push is still refused but the hint is gone. There is no reset
        // after this step, so the big.bin commit stays in the clone.
        f.settings.put(Config.COMMIT_POLICY_MENTION_LFS, "no");
        f.commit(clone, "bob", "big.bin", "x".repeat(200), "big");
        assertEquals(1, f.push(clone, "bob", "master"));
        assertFalse(f.out.contains("LFS"), f.out);
        f.settings.remove(Config.COMMIT_POLICY_BLOCK_LARGE);

        f.settings.put(Config.COMMIT_POLICY_BLOCK_PATTERN_ENABLED, "yes");
        f.settings.put(Config.COMMIT_POLICY_BLOCK_PATTERN, "*.zip, *.bin");
        f.settings.put(Config.COMMIT_POLICY_PATTERN_SIZE, "300");
        // The big.bin commit left from above is 200 bytes, under the 300-byte pattern limit, so it
        // passes although *.bin is blocked.
        assertEquals(0, f.push(clone, "bob", "master"), f.out);
        f.commit(clone, "bob", "dir/pack.zip", "x".repeat(400), "zip");
        refused("bob", "file dir/pack.zip matches the blocked pattern *.zip and is larger than 300 bytes.");

        // The whitelist, stored under a key ending in _r_2, pairs branch master with the path
        // regex dir/.*. As a result dir/pack.zip is let through, while top.zip at the top level is
        // still refused.
        f.settings.put(Config.BRANCH_PATH_WHITELIST_JSON + "_r_2", JSONUtil.toValidKeyValueJSONArray(
                java.util.List.of("master"), java.util.List.of("dir/.*")));
        f.commit(clone, "bob", "dir/pack.zip", "x".repeat(400), "zip");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);
        f.commit(clone, "bob", "top.zip", "x".repeat(400), "zip");
        refused("bob", "file top.zip matches the blocked pattern *.zip");
    }
}
