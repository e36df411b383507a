/*
 * Drives pull-request merges and UI-made tag, branch and file changes through HostFixture.ui, and
 * checks that the policies in the settings map accept or refuse them. setUp gives repository 1 a
 * develop branch and a feature branch with one keyed commit, and pull request #1 merges that
 * feature branch into master. Each test toggles settings in sequence, so a later step inherits
 * whatever earlier steps left set.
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

/** Pull-request merges and changes made through the host's UI, through the launcher's commands. */
class MergePolicyTest {

    @TempDir
    Path tmp;

    HostFixture f;
    File clone;

    /**
     * Later refusals assume develop and feature/ABC-1-login exist on the host, so each push here
     * must exit 0.
     */
    @BeforeEach
    void setUp() throws Exception {
        f = new HostFixture(tmp);
        clone = f.pushedClone(1, "bob");
        assertEquals(0, f.push(clone, "bob", "master:develop"));
        f.git(clone, "bob", "checkout", "-q", "-b", "feature/ABC-1-login");
        f.commit(clone, "bob", "b.txt", "1", "[ABC-1] login");
        assertEquals(0, f.push(clone, "bob", "feature/ABC-1-login"), f.out);
    }

    String master() throws Exception {
        return bare("rev-parse", "master");
    }

    /**
     * Runs git as bob in the host's directory for repository 1 and trims the result, so hashes and
     * subjects compare exactly.
     */
    String bare(String... args) throws Exception {
        return f.git(f.host.repoDir(f.host.repos.get(1)), "bob", args).trim();
    }

    /**
     * A refusal must make the action fail, print the rejection header and the given text after
     * three asterisks, and leave master's tip unchanged; because the match uses contains, a
     * leading fragment such as "[master] commit " is enough.
     */
    void refused(String line, String... action) throws Exception {
        String before = master();
        assertFalse(f.ui(action), f.out);
        assertTrue(f.out.contains("Change rejected by Control Freak") && f.out.contains("*** " + line), f.out);
        assertEquals(before, master());
    }

    @Test
    void approvalsAndNeedsWorkDecideMerges() throws Exception {
        f.settings.put(Config.MERGE_POLICY_APPROVALS_ENABLED, "yes");
        f.settings.put(Config.MERGE_POLICY_APPROVALS_ON, "H");
        f.settings.put(Config.MERGE_POLICY_APPROVALS_MIN, "2");
        // One approval falls short of MIN 2. With MIN 1 and self-approvals ignored, a merge by
        // alice counts 0, so the test treats the existing approval as hers.
        refused("[master] pull request #1: 1 approvals, at least 2 needed.", "merge", "1", "admin");
        f.settings.put(Config.MERGE_POLICY_APPROVALS_MIN, "1");
        f.settings.put(Config.MERGE_POLICY_APPROVALS_IGNORE_SELF, "yes");
        refused("[master] pull request #1: 0 approvals, at least 1 needed.", "merge", "1", "alice");
        f.settings.remove(Config.MERGE_POLICY_APPROVALS_IGNORE_SELF);
        f.settings.put(Config.MERGE_POLICY_APPROVALS_ALL, "yes");
        refused("[master] pull request #1: all 3 reviewers must approve, 1 did.", "merge", "1", "admin");
        // Ignoring read-only reviewers lowers the required count from 3 to 2, and the one approval
        // still falls short.
        f.settings.put(Config.MERGE_POLICY_APPROVALS_IGNORE_RO, "yes");
        refused("[master] pull request #1: all 2 reviewers must approve, 1 did.", "merge", "1", "admin");
        f.settings.remove(Config.MERGE_POLICY_APPROVALS_ALL);

        f.settings.put(Config.MERGE_POLICY_DISAPPROVALS_ENABLED, "yes");
        f.settings.put(Config.MERGE_POLICY_DISAPPROVALS_ON, "H");
        refused("[master] pull request #1: 1 reviewers marked it as needing work.", "merge", "1", "admin");
        // The single reviewer who marked the pull request as needing work is read-only, so
        // ignoring read-only reviewers lets the merge through.
        f.settings.put(Config.MERGE_POLICY_DISAPPROVALS_IGNORE_RO, "yes");
        String before = master();
        assertTrue(f.ui("merge", "1", "admin"), f.out);
        String merged = master();
        // The old master is the first parent of the new tip, so the merge produced a merge commit
        // rather than a fast-forward.
        assertEquals(before, bare("rev-parse", merged + "^1"));
        assertEquals("Merge pull request #1 from feature/ABC-1-login into master", bare("log", "-1", "--format=%s", merged));
    }

    @Test
    void fastForwardAndSquashShapesAreRequired() throws Exception {
        // A second commit means the pull request now adds two commits, which the squash rule
        // refuses.
        f.commit(clone, "bob", "b.txt", "2", "[ABC-1] more");
        assertEquals(0, f.push(clone, "bob", "feature/ABC-1-login"), f.out);
        f.settings.put(Config.MERGE_POLICY_SQUASH_ON, "H");
        refused("[master] pull request #1: the pull request must add exactly one commit (squash it first).", "merge", "1", "bob");
        f.settings.remove(Config.MERGE_POLICY_SQUASH_ON);

        f.git(clone, "bob", "checkout", "-q", "master");
        // Moving master past the source branch breaks the fast-forward rule until the branch is
        // rebased and force-pushed with the leading plus.
        f.commit(clone, "bob", "c.txt", "1", "[ABC-3] on master");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);
        f.settings.put(Config.MERGE_POLICY_FF_ON, "H");
        refused("[master] pull request #1: the source branch must contain the tip of master (rebase it first).", "merge", "1", "bob");
        f.git(clone, "bob", "checkout", "-q", "feature/ABC-1-login");
        f.git(clone, "bob", "rebase", "-q", "master");
        assertEquals(0, f.push(clone, "bob", "+feature/ABC-1-login"), f.out);
        assertTrue(f.ui("merge", "1", "bob"), f.out);
    }

    @Test
    void changesMadeInTheUiAreCheckedToo() throws Exception {
        // When cat-file reports the type tag, alice's UI tag is an annotated tag object built from
        // the message argument.
        f.settings.put(Config.TAG_CREATES_WHO, "admins");
        assertFalse(f.ui("tag", "1", "bob", "create", "v1", "master", "Release 1"));
        assertTrue(f.out.contains("*** [refs/tags/v1] you may not create tags (admins only)."), f.out);
        assertTrue(f.ui("tag", "1", "alice", "create", "v1", "master", "Release 1"), f.out);
        assertEquals("tag", bare("cat-file", "-t", "refs/tags/v1"));

        assertFalse(f.ui("branch", "1", "bob", "delete", "develop"));
        assertTrue(f.out.contains("*** [develop] deleting this branch is not allowed."), f.out);
        assertTrue(f.ui("branch", "1", "bob", "create", "topic", "master"), f.out);
        assertTrue(f.ui("branch", "1", "bob", "delete", "topic"), f.out);

        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "H");
        refused("[master] commit ", "edit", "1", "bob", "master", "README.md", "hello", "readme");
        assertTrue(f.ui("edit", "1", "bob", "master", "README.md", "hello", "[ABC-2] readme"), f.out);
        assertEquals("hello", bare("show", "master:README.md"));
        // Pushing the keyless commit to the feature branch succeeds, but merging it into master is
        // refused, and the reason names the commit by its first 10 hex characters.
        String keyless = f.commit(clone, "bob", "b.txt", "2", "no key");
        assertEquals(0, f.push(clone, "bob", "feature/ABC-1-login"), f.out);
        refused("[master] commit " + keyless.substring(0, 10) + ": the message must reference", "merge", "1", "bob");
        f.settings.put(Config.PUSH_POLICY_PRS_ONLY_ON, "H");
        refused("[master] changes to this branch must go through pull requests.", "edit", "1", "bob", "master", "README.md", "again", "[ABC-2] readme again");
    }
}
