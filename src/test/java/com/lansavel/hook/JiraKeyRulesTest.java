/*
 * Tests the rules on Jira keys in commit messages end to end, with the existence and status checks
 * off so no Jira server is asked. Each step commits with a given message and pushes master,
 * expecting exit code 0 or a refusal line, and settings changed in a test stay in force for its
 * later steps. Other tests cover commits first pushed to another branch, tags, and the cases the
 * rules pass over: marked messages, merges, submodule bumps and cherry-picks of commits already
 * upstream.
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

/** Jira-key and message rules for commits, through real pushes. */
class JiraKeyRulesTest {

    @TempDir
    Path tmp;

    HostFixture f;
    File clone;

    @BeforeEach
    void setUp() throws Exception {
        f = new HostFixture(tmp);
        clone = f.pushedClone(2, "bob");
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "Hr");
        // these rules need no Jira server
        f.settings.put(Config.JIRAS_EXIST, "no");
        f.settings.put(Config.JIRAS_HAVE_VALID_STATUS, "no");
    }

    void passes(String message) throws Exception {
        // --allow-empty-message lets a commit with an empty message reach the hook instead of
        // being stopped by git.
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "--allow-empty-message", "-m", message);
        assertEquals(0, f.push(clone, "bob", "master"), f.out);
    }

    void refused(String message, String line) throws Exception {
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "--allow-empty-message", "-m", message);
        assertEquals(1, f.push(clone, "bob", "master"), f.out);
        assertTrue(f.out.contains("*** [master] commit ") && f.out.contains(line), f.out);
        f.git(clone, "bob", "reset", "-q", "--hard", "origin/master");
    }

    @Test
    void messagesMustReferenceCountingKeys() throws Exception {
        refused("no key", "the message must reference a Jira issue key in brackets, e.g. [ABC-123] on its first line.");
        // An empty message is refused just like a message without a key.
        refused("", "the message must reference a Jira issue key in brackets, e.g. [ABC-123] on its first line.");
        f.settings.put(Config.COMMIT_MUST_REF_JIRA, "no");
        // A file is staged so this commit has content. With the key rule off, its empty message
        // passes.
        java.nio.file.Files.writeString(clone.toPath().resolve("e.txt"), "1");
        f.git(clone, "bob", "add", "e.txt");
        passes("");
        f.settings.remove(Config.COMMIT_MUST_REF_JIRA);
        passes("[ABC-1] fixed");
        // By default a key must be in brackets on the first line, so both a bare key and a
        // bracketed key on the third line are refused.
        refused("ABC-2 fixed", "must reference a Jira issue key");
        refused("fixed\n\n[ABC-3]", "must reference a Jira issue key");
        f.settings.put(Config.JIRAS_IN_BRACKETS, "no");
        f.settings.put(Config.JIRAS_IN_FIRST_LINE, "no");
        // With both options off, a bare key on any line counts.
        passes("fixed\n\nABC-3");
        // UTC-1 has the shape of a key, yet the refusal shows it does not count.
        refused("[UTC-1] time zones", "the message must reference a Jira issue key.");
        // With a project whitelist, only keys of listed projects count: DEF-1 is refused and ABC-4
        // passes.
        f.settings.put(Config.JIRAS_PROJECT_WHITELIST, "ABC");
        refused("DEF-1 other project", "must reference a Jira issue key");
        passes("ABC-4 this project");

        f.settings.put(Config.COMMIT_MUST_MATCH_REGEX, "yes");
        f.settings.put(Config.COMMIT_MESSAGE_REGEX, "^[A-Z]+-[0-9]+: ");
        f.settings.put(Config.COMMIT_MESSAGE_REGEX_MISS, "Start with the key and a colon.");
        // The refusal quotes the regex and then the configured hint after " - ". "ABC-5 no colon"
        // fails ^[A-Z]+-[0-9]+: because a space, not a colon, follows the number.
        refused("ABC-5 no colon", "the message does not match the regex ^[A-Z]+-[0-9]+: - Start with the key and a colon.");
        passes("ABC-5: with colon");
    }

    @Test
    void commitsOnAnotherBranchAreCheckedWhereTheyArrive() throws Exception {
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "-m", "no key");
        // The keyless commit is accepted on feature/sneak, yet refused when the same commit
        // reaches master. Commits are therefore judged by the branch they land on, not only where
        // they are first pushed.
        assertEquals(0, f.push(clone, "bob", "HEAD:feature/sneak"), f.out);
        assertEquals(1, f.push(clone, "bob", "master"), f.out);
        assertTrue(f.out.contains("*** [master] commit "), f.out);
    }

    @Test
    void tagsAreCheckedAsTagsOfTheBitmaps() throws Exception {
        // The setting gains a t, and the tag push is then refused with the full ref
        // refs/tags/sneaky in its prefix.
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "Hrt");
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "-m", "still no key");
        f.git(clone, "bob", "tag", "sneaky");
        assertEquals(1, f.push(clone, "bob", "sneaky"), f.out);
        assertTrue(f.out.contains("*** [refs/tags/sneaky] commit "), f.out);
    }

    @Test
    void mergesMarkedMessagesSubmodulesAndCherryPicksAreSpared() throws Exception {
        f.settings.put(Config.COMMIT_IGNORE_PATTERN, "yes");
        // A message that starts with [NO-JIRA] is spared, but the same marker later in the message
        // is not.
        passes("[NO-JIRA] housekeeping");
        refused("housekeeping [NO-JIRA]", "must reference a Jira issue key");

        f.settings.put(Config.COMMIT_IGNORE_MERGES, "yes");
        // Branching side from HEAD~1 makes the --no-ff merge a real two-parent commit. Its message
        // has no key, yet with merges ignored it passes.
        f.git(clone, "bob", "checkout", "-q", "-b", "side", "HEAD~1");
        f.git(clone, "bob", "commit", "-q", "--allow-empty", "-m", "[ABC-6] side work");
        f.git(clone, "bob", "checkout", "-q", "master");
        f.git(clone, "bob", "merge", "-q", "--no-ff", "-m", "Merge side", "side");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);

        f.settings.put(Config.COMMIT_IGNORE_SUBMODULES, "yes");
        String head = f.git(clone, "bob", "rev-parse", "HEAD").trim();
        // The submodule is added by writing .gitmodules and a gitlink (mode 160000) straight into
        // the index, pointing at the current HEAD, with no checkout under sub.
        java.nio.file.Files.writeString(clone.toPath().resolve(".gitmodules"), "[submodule \"sub\"]\n\tpath = sub\n\turl = ../sub\n");
        f.git(clone, "bob", "add", ".gitmodules");
        f.git(clone, "bob", "update-index", "--add", "--cacheinfo", "160000," + head + ",sub");
        passes("[ABC-7] add submodule");
        // Repointing the gitlink to HEAD~2 makes a commit that only bumps the submodule, and it
        // passes without a key.
        f.git(clone, "bob", "update-index", "--cacheinfo", "160000," + f.git(clone, "bob", "rev-parse", "HEAD~2").trim() + ",sub");
        passes("bump submodule");

        // a commit pushed before the rule covered master is cherry-picked into a release branch
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "");
        f.commit(clone, "bob", "c.txt", "fix", "quick fix");
        assertEquals(0, f.push(clone, "bob", "master"), f.out);
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "Hr");
        f.git(clone, "bob", "checkout", "-q", "-b", "release/1", "HEAD~1");
        // The -x pick of a commit already on master passes on release/1, while the new keyless
        // commit after it is refused.
        f.git(clone, "bob", "cherry-pick", "-x", "master");
        assertEquals(0, f.push(clone, "bob", "release/1"), f.out);
        f.commit(clone, "bob", "d.txt", "other", "not picked");
        assertEquals(1, f.push(clone, "bob", "release/1"), f.out);
        assertTrue(f.out.contains("*** [release/1] commit "), f.out);

        // the one commit of three that is already applied upstream is the one skipped
        f.git(clone, "bob", "checkout", "-q", "-b", "release/2", "master~1");
        f.commit(clone, "bob", "e.txt", "1", "[ABC-8] one");
        // This pick uses no -x, so its message names no source, and the branch still passes.
        f.git(clone, "bob", "cherry-pick", "master");
        f.commit(clone, "bob", "e.txt", "2", "[ABC-9] two");
        assertEquals(0, f.push(clone, "bob", "release/2"), f.out);

        // a cherry-pick of a release branch's commit, which a branch the rule leaves out holds too
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "");
        f.git(clone, "bob", "checkout", "-q", "master");
        f.commit(clone, "bob", "f.txt", "1", "hotfix");
        // One push creates both archive and release/0 while the rule is off.
        assertEquals(0, f.push(clone, "bob", "HEAD:archive", "HEAD:release/0"), f.out);
        f.settings.put(Config.COMMIT_POLICY_JIRAS_ON, "Hr");
        f.git(clone, "bob", "checkout", "-q", "-b", "release/3", "origin/master");
        // The hotfix message has no key, yet its -x pick onto release/3 passes.
        f.git(clone, "bob", "cherry-pick", "-x", "origin/release/0");
        assertEquals(0, f.push(clone, "bob", "release/3"), f.out);
    }
}
