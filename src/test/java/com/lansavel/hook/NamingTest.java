/*
 * Pushes new branches and tags from a clone of repository 2 and checks which naming and tag rules
 * in the settings map refuse them. Most steps turn one setting on, check a refused push and an
 * accepted push, then remove the setting again; a few settings stay on for the steps that follow.
 * A refused push exits 1 and prints its reason after three asterisks.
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

/** Branch naming and tag policy, through real pushes of new branches and tags. */
class NamingTest {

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

    /**
     * Only the exit code and the presence of the given reason are checked; other output lines may
     * appear alongside it.
     */
    void refused(String user, String line, String... refspecs) throws Exception {
        assertEquals(1, push(user, refspecs), f.out);
        assertTrue(f.out.contains("*** " + line), f.out);
    }

    @Test
    void newBranchNamesFollowTheEnabledRules() throws Exception {
        f.settings.put(Config.BRANCH_CREATES_BLOCK_NON_ADMINS, "yes");
        // With branch creation limited to admins, bob is refused for topic but can still create
        // develop, while alice, an admin of this repository, creates topic.
        refused("bob", "[topic] only repository admins may create branches.", "master:topic");
        assertEquals(0, push("bob", "master:develop"), f.out);
        assertEquals(0, push("alice", "master:topic"), f.out);
        f.settings.remove(Config.BRANCH_CREATES_BLOCK_NON_ADMINS);

        // topic now exists, so Topic clashes with it by case alone, even with every naming rule
        // off.
        refused("bob", "[Topic] branch 'topic' already exists with the same name in another case.", "master:Topic");

        f.settings.put(Config.BRANCH_CREATES_MATCH_MODEL, "yes");
        refused("bob", "[random] new branches must match the branch model: master, bugfix/*, feature/*, hotfix/*, release/*", "master:random");
        assertEquals(0, push("bob", "master:feature/x"), f.out);
        f.settings.remove(Config.BRANCH_CREATES_MATCH_MODEL);

        f.settings.put(Config.BRANCH_CREATES_MATCH_REGEX, "yes");
        f.settings.put(Config.BRANCH_CREATES_REGEX, "[a-z]+/[a-z0-9-]+");
        // feature/Big is refused because the regex accepts only lower-case letters, digits and
        // hyphens.
        refused("bob", "[feature/Big] new branch names must match the regex: [a-z]+/[a-z0-9-]+", "master:feature/Big");
        assertEquals(0, push("bob", "master:feature/small-1"), f.out);
        f.settings.remove(Config.BRANCH_CREATES_MATCH_REGEX);

        f.settings.put(Config.BRANCH_CREATES_MATCH_JIRA, "yes");
        refused("bob", "[feature/no-key] new branch names must contain a Jira issue key.", "master:feature/no-key");
        // By default release/2.0 and trunk need no issue key; with hot_only, release/3.0 is
        // refused while hotfix/now produces no error line.
        assertEquals(0, push("bob", "master:feature/ABC-12-fix", "master:release/2.0", "master:trunk"), f.out);
        f.settings.put(Config.BRANCH_CREATES_MATCH_JIRA_EXCEPT_RELEASE, "hot_only");
        refused("bob", "[release/3.0] new branch names must contain a Jira issue key.", "master:release/3.0", "master:hotfix/now");
        assertTrue(!f.out.contains("[hotfix/now]"), f.out);
    }

    @Test
    void tagsFollowTheTagPolicy() throws Exception {
        f.git(clone, "bob", "tag", "v1");
        f.git(clone, "bob", "tag", "-a", "-m", "Release 2", "v2");
        f.settings.put(Config.TAG_CREATES_ALLOWED, "no");
        refused("bob", "[refs/tags/v1] creating tags is not allowed.", "v1");
        f.settings.remove(Config.TAG_CREATES_ALLOWED);
        f.settings.put(Config.TAG_CREATES_WHO, "admins");
        refused("bob", "[refs/tags/v1] you may not create tags (admins only).", "v1");
        assertEquals(0, push("alice", "v1"), f.out);
        f.settings.remove(Config.TAG_CREATES_WHO);

        // v1 is lightweight and v2 is annotated, so only v2 passes the annotated-only rule; v1 is
        // pushed again under the name v3 to test this.
        f.settings.put(Config.TAG_TYPES, "annotated");
        refused("bob", "[refs/tags/v3] only annotated tags are allowed.", "v1:refs/tags/v3");
        assertEquals(0, push("bob", "v2"), f.out);
        f.settings.remove(Config.TAG_TYPES);

        f.settings.put(Config.TAG_CREATES_MATCH_REGEX, "yes");
        f.settings.put(Config.TAG_REGEX, "v[0-9.]+");
        refused("bob", "[refs/tags/beta] new tag names must match the regex: v[0-9.]+", "v1:refs/tags/beta");
        f.settings.remove(Config.TAG_CREATES_MATCH_REGEX);
        // With the regex off, V1 clashes by case with v1, which alice pushed earlier.
        refused("bob", "[refs/tags/V1] tag 'v1' already exists with the same name in another case.", "v1:refs/tags/V1");

        String tree = f.git(clone, "bob", "rev-parse", "HEAD^{tree}").trim();
        // Pushing the tree of HEAD as a tag is refused until non-commit tags are allowed.
        refused("bob", "[refs/tags/t] tags must point at commits, not at a tree.", tree + ":refs/tags/t");
        f.settings.put(Config.TAG_ALLOW_NON_COMMIT, "yes");
        assertEquals(0, push("bob", tree + ":refs/tags/t"), f.out);

        f.commit(clone, "bob", "a.txt", "2", "two");
        f.git(clone, "bob", "tag", "-f", "v1");
        // v1 was moved onto the new commit. With tag edits disabled even alice is refused, and the
        // whole push, master included, exits 1.
        f.settings.put(Config.TAG_EDITS_WHO, "disabled");
        refused("alice", "[refs/tags/v1] you may not move tags (disabled).", "master", "+v1");
        f.settings.put(Config.TAG_DELETES_ALLOWED, "no");
        refused("alice", "[refs/tags/v2] deleting tags is not allowed.", ":refs/tags/v2");
        f.settings.remove(Config.TAG_DELETES_ALLOWED);
        // Deleting v2 succeeds once tag deletes are allowed again, even though tag edits stay
        // disabled.
        assertEquals(0, push("bob", ":refs/tags/v2"), f.out);
    }
}
