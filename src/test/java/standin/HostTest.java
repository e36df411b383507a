package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.repository.Repository;
import com.lansavel.hook.C;
import com.lansavel.hook.Java2Json;
import com.lansavel.hook.RebaseHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in host runs the app's hook and listener the way the host does. */
class HostTest {

    /**
     * JUnit gives each test method its own directory, so the two fixtures never share repositories
     * or settings.
     */
    @TempDir
    Path tmp;

    @Test
    void pushRunsTheHookAndThePostReceiveProbe() throws Exception {
        HostFixture f = new HostFixture(tmp);
        // creating the repositories ran the activity listener
        List probe = Java2Json.parseToList((String) f.settings.get("cf.bit-booster.2"));
        // Index 1 holds -1 before anything has been pushed.
        assertEquals(-1L, probe.get(1));

        File clone = f.clone(2, "lib");
        f.commit(clone, "alice", "a.txt", "hello", "First");
        String out = f.git(clone, "alice", "push", "origin", "master");
        assertEquals(0, f.exitCode, out);
        // The settings are read again because the post-receive listener rewrote the probe during
        // the push.
        probe = Java2Json.parseToList((String) f.settings.get("cf.bit-booster.2"));
        assertEquals("alice@example.com", probe.get(2));
        assertEquals(1L, probe.get(7));
    }

    @Test
    void gitFailuresReachTheExitHandler() throws Exception {
        HostFixture f = new HostFixture(tmp);
        Repository r = f.host.repos.get(2);
        Map<String, Set<String>> ids = new HashMap<>();
        ids.put("1234", Set.of("ABC-1"));
        RebaseHelper rh = new RebaseHelper(f.host.directory.storageService, f.host.git.builderFactory,
                f.host.directory.i18nService, f.host.git.commitService, false, r, "refs/heads/none", "none", null);
        // git cherry fails on the unknown refs; the helper's exit handler swallows it
        assertFalse(rh.skipRebasedCommits(ids, new HashMap<String, C>()));
        // The failed cherry leaves the id map as it was, with 1234 still present.
        assertTrue(ids.containsKey("1234"));
    }
}
