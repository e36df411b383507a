package com.lansavel.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The parsing and settings rules the hook and the pages rest on. */
class RulesTest {

    @TempDir
    Path tmp;

    static final String B = "\u0000BEGIN\u0002\u0003\u0004";
    static final String E = "\u0004\u0003\u0002END\u0000\n";

    @Test
    void commitLogIsParsedIntoCommits() {
        String raw = "\n" + B + "commit -abc123 (HEAD -> main, tag: v1)\ntree t1\nparent P1, P2\natime 1700000000\n"
                + "author Ann <ann@x.org> 1700000000 +0000\ncommitter Bob\nHEADERS-END\n  Fix ABC-1\n\nbody\n" + E
                + "a.txt\r\n\n dir/b c\n" + B + "commit def456\nauthor Al <al@x.org>\nHEADERS-END\nroot\n";
        List<C> commits = C.parse(raw);
        assertEquals(2, commits.size());
        C c = commits.get(0);
        assertEquals("abc123", c.commitId);
        assertTrue(c.isBoundary);
        assertEquals("(main, tag: v1)", C.cleanHead(c.decorations));
        assertEquals(Arrays.asList("p1", "p2"), new ArrayList<>(c.parents));
        assertTrue(c.isMergeCommit());
        assertEquals(1700000000L, c.authorTimeUnixSeconds);
        assertEquals("Ann <ann@x.org>", c.author);
        assertEquals("Bob <bit-booster-control-freak-email-address-parse-failure>", c.committer);
        assertEquals("Fix ABC-1\n\nbody", c.msg);
        assertEquals(Arrays.asList("a.txt", " dir/b c"), new ArrayList<>(c.paths));
        C root = commits.get(1);
        assertFalse(root.isMergeCommit());
        assertEquals(0L, root.authorTimeUnixSeconds);
        assertTrue(root.paths.isEmpty());
    }

    @Test
    void csvValuesAreSplitAndQuoted() {
        assertEquals(Arrays.asList("a", "b c", " pad ", "x\"y", "z"),
                new CSVUtil(" a,, b c ,\" pad \",\"x\\\"y\",z").toList());
        assertEquals("a,\"b,c\",\"\",\" d\"", CSVUtil.csvify(Arrays.asList("a", "b,c", "", " d")));
        assertEquals(Arrays.asList("a", "b,c", "", " d").subList(0, 2),
                new CSVUtil(CSVUtil.csvify(Arrays.asList("a", "b,c"))).toList());
        assertTrue(new CSVUtil((String) null).toList().isEmpty());
    }

    @Test
    void tagObjectsAndSubmoduleConfigsAreRead() {
        Map<String, String> tag = TagParser.parse("object abc\nTYPE commit\ntag v1.0\ntagger Ann <a@x> 1 +0000\n\nRelease\n\nnotes");
        assertEquals("abc", tag.get("object"));
        assertEquals("commit", tag.get("type"));
        assertEquals("v1.0", tag.get("tag"));
        assertEquals("Release\n\nnotes", tag.get("msg"));
        assertEquals("", TagParser.parse("object abc\ntype tree").get("msg"));

        Set<String> paths = SubmoduleConfigParser.paths("[submodule \"lib\"]\n  path = modules/lib\n  pathx = no\n"
                + "[core]\n  path = notme\n[submodule \"b\"]\npath=b\npath =\n");
        assertEquals(Set.of("modules/lib", "b"), paths);
        assertTrue(SubmoduleConfigParser.paths(null).isEmpty());
    }

    @Test
    void versionsCompareNaturally() {
        assertTrue(Versions.firstIsLargerOrSame("2.39.5", "2.19"));
        assertFalse(Versions.firstIsLargerOrSame("2.9", "2.19"));
        assertTrue(Versions.firstIsLargerOrSame("2.19", "2.19"));
    }

    static PluginSettings settings() {
        Map<String, Object> m = new TreeMap<>();
        return new PluginSettings() {
            public Object get(String key) { return m.get(key); }
            public Object put(String key, Object value) { return m.put(key, value); }
            public Object remove(String key) { return m.remove(key); }
        };
    }

    @Test
    void settingsResolveFromTheNarrowestScope() throws Exception {
        Host host = new Host(new File("stubs/data.json"), tmp.toFile());
        Repository app = host.repos.get(1);
        Repository lib = host.repos.get(2);
        Project proj = app.getProject();
        PluginSettings s = settings();
        String key = Config.PUSH_POLICY_NO_DELETES_ON;
        assertEquals("Hdpr", Config.getEffectiveValue(key, proj, app, s));
        s.put(key, "rpH");
        s.put(key + "_" + proj.getId(), "fb");
        assertEquals("bf", Config.getEffectiveValue(key, proj, lib, s));
        s.put(key + "_r_" + app.getId(), "zz");
        assertEquals("", Config.getEffectiveValue(key, proj, app, s));
        assertEquals("Hpr", Config.getEffectiveValue(key, null, null, s));
        assertEquals(2, Config.level(key, proj, app, s));

        // a value outside the allowed set gives the default, not the wider scope's value
        s.put(Config.TAG_TYPES, "annotated");
        s.put(Config.TAG_TYPES + "_r_" + app.getId(), "maybe");
        assertEquals("both", Config.getEffectiveValue(Config.TAG_TYPES, proj, app, s));

        // a legacy repository key moves to the new form when read
        s.put(Config.BANNER + "_" + proj.getId() + "_" + lib.getId(), "old");
        assertEquals("old", Config.getEffectiveValue(Config.BANNER, proj, lib, s));
        assertEquals("old", s.get(Config.BANNER + "_r_" + lib.getId()));
    }

    @Test
    void savedFormsWriteOnlyOverriddenGroups() throws Exception {
        Host host = new Host(new File("stubs/data.json"), tmp.toFile());
        Repository app = host.repos.get(1);
        PluginSettings s = settings();
        Map<String, String[]> form = new HashMap<>();
        form.put("o_branch", new String[] {"yes"});
        form.put("pushPolicyNoDeletesOn", new String[] {"t"});
        form.put("banner", new String[] {"Not overridden"});
        form.put("commitPolicyMaxSize", new String[] {"-5"});
        Config.putSettings(form, app.getProject(), app, s);
        assertEquals("t", s.get(Config.PUSH_POLICY_NO_DELETES_ON + "_r_1"));
        assertEquals("<EMPTY>", s.get(Config.PUSH_POLICY_PRS_ONLY_ON + "_r_1"));
        assertNull(s.get(Config.BANNER + "_r_1"));

        Map<String, Object> context = Config.getContext(s, app.getProject(), app);
        Config.handleOverrides(app.getProject(), app, s, context, false);
        assertEquals(Boolean.TRUE, context.get("o_branch"));
        assertEquals(Boolean.FALSE, context.get("o_banner"));

        form.put("o_branch", new String[] {"no"});
        Config.putSettings(form, app.getProject(), app, s);
        assertNull(s.get(Config.PUSH_POLICY_NO_DELETES_ON + "_r_1"));

        // at global scope every key is written; an absent one with a negative default is removed
        s.put(Config.BANNER, "old banner");
        Map<String, String[]> global = new HashMap<>();
        global.put("commitPolicyMaxSize", new String[] {"100"});
        global.put("authorValidate", new String[] {"yes"});
        Config.putSettings(global, null, null, s);
        assertEquals("100", s.get(Config.COMMIT_POLICY_MAX_SIZE));
        assertEquals("yes", s.get(Config.AUTHOR_VALIDATE));
        assertNull(s.get(Config.BANNER));
        assertEquals("no", s.get(Config.COMMIT_IGNORE_REBASES));
    }

    @Test
    void sortCodesOrderProbes() {
        assertEquals("r", ProjectConfigList.processSort(null));
        assertEquals("Rz", ProjectConfigList.processSort("rrz"));
        assertEquals("zr", ProjectConfigList.processSort("rzr"));

        List<ProbeHolder> list = new ArrayList<>();
        list.add(new ProbeHolder(1, 1, new Object[] {null, 100L, null, null, null, null, null, 5L, 300L}));
        list.add(new ProbeHolder(2, 1, new Object[] {null, -1L, null, null, null, null, null, 0L, 10L}));
        list.add(new ProbeHolder(3, 1, new Object[] {null, 200L, null, null, 50L, null, null, 9L, 200L}));
        ProbeHolder.sort(list, "Z");
        assertEquals(Arrays.asList(3, 1, 2), ids(list));
        ProbeHolder.sort(list, "z");
        assertEquals(Arrays.asList(1, 3, 2), ids(list));
        ProbeHolder.sort(list, "A");
        assertEquals(Arrays.asList(1, 3, 2), ids(list));
        ProbeHolder.sort(list, "c");
        assertEquals(Arrays.asList(3, 1, 2), ids(list));
    }

    static List<Integer> ids(List<ProbeHolder> list) {
        List<Integer> ids = new ArrayList<>();
        for (ProbeHolder ph : list) {
            ids.add(ph.repoId);
        }
        return ids;
    }
}
