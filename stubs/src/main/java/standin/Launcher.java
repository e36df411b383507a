// Stand-in host: the start and the commands of the stand-in host (set-up, git hooks, web server, host-UI actions).
package standin;

import com.atlassian.bitbucket.event.repository.RepositoryCreatedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.hook.repository.SimpleRepositoryHookRequest;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.MinimalRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.SimpleMinimalRef;
import com.atlassian.bitbucket.repository.StandardRefType;
import com.lansavel.hook.ControlFreakPreReceive;
import com.lansavel.hook.ControlFreakRepoActivityListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Launcher {

    public static final String ZEROS = "0000000000000000000000000000000000000000";

    final Host host;
    final ControlFreakPreReceive preReceive;

    public Launcher(File dataFile, File dataDir) throws IOException {
        host = new Host(dataFile, dataDir);
        host.events.register(host.create(ControlFreakRepoActivityListener.class));
        preReceive = host.create(ControlFreakPreReceive.class);
    }

    public static void main(String[] args) throws Exception {
        Launcher l = new Launcher(new File(System.getProperty("standin.data", "stubs/data.json")).getAbsoluteFile(),
                new File(System.getProperty("standin.dir", "data")).getAbsoluteFile());
        l.host.signIn(l.host.user(System.getenv().getOrDefault("STANDIN_USER", "")));
        String cmd = args.length > 0 ? args[0] : "";
        switch (cmd) {
            case "init":
                l.init();
                break;
            case "pre-receive":
                System.exit(l.preReceive(Integer.parseInt(args[1])) ? 0 : 1);
                break;
            case "post-receive":
                l.postReceive(Integer.parseInt(args[1]));
                break;
            case "serve":
                l.init();
                Web web = new Web(l.host, l.host.data.getInt("port"));
                int port = web.start();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        web.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
                System.out.println("Serving http://127.0.0.1:" + port + "/plugins/servlet/bb_hook_admin");
                break;
            case "merge":
            case "branch":
            case "tag":
            case "edit":
                System.exit(new Ui(l).run(args) ? 0 : 1);
                break;
            default:
                System.err.println("usage: stubs/host init|serve|pre-receive ID|post-receive ID|merge|branch|tag|edit (see README)");
                System.exit(2);
        }
    }

    /** Creates each repository once, with its git hooks, and lists where to clone them from. */
    public void init() throws IOException {
        StringBuilder classpath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.append(classpath.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        for (Host.Repo r : host.repos.values()) {
            File dir = host.repoDir(r);
            boolean created = !dir.exists();
            if (created) {
                dir.getParentFile().mkdirs();
                Git.execute(dir.getParentFile(), List.of("git", "init", "-q", "--bare", "-b", "master", dir.getName()),
                        null, new com.atlassian.bitbucket.io.SingleLineOutputHandler(), null);
            }
            for (String hook : List.of("pre-receive", "post-receive")) {
                File script = new File(dir, "hooks/" + hook);
                Files.writeString(script.toPath(), "#!/bin/sh\nexec '" + java + "' -cp '" + classpath
                        + "' -Dstandin.data='" + host.data.optString("_file") + "' -Dstandin.dir='" + host.dataDir
                        + "' standin.Launcher " + hook + " " + r.id + "\n");
                script.setExecutable(true);
            }
            if (created) {
                host.events.publish(new RepositoryCreatedEvent(r));
            }
            System.out.println(r + "  " + dir);
        }
    }

    /** Reads git's "old new ref" lines and asks the app's hook; false rejects the push. */
    public boolean preReceive(int repoId) throws IOException {
        Repository r = host.repos.get(repoId);
        List<RefChange> changes = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] t = line.trim().split(" ");
            if (t.length == 3) {
                changes.add(change(t[2], t[0], t[1]));
            }
        }
        PrintWriter out = new PrintWriter(System.out, true);
        if (!host.directory.permissionService.hasRepositoryPermission(r, Permission.REPO_WRITE)) {
            out.println("You are not allowed to push to " + r + " (set STANDIN_USER to a writer of the data file).");
            return false;
        }
        // The hook context is passed as null, where Bitbucket hands the pre-receive hook a
        // context.
        return report(preReceive.preUpdate(null, new SimpleRepositoryHookRequest(r, changes, () -> out)), out);
    }

    static boolean report(RepositoryHookResult result, PrintWriter out) {
        if (!result.isAccepted()) {
            out.println(result.getSummaryMessage());
            out.println(result.getDetailedMessage());
        }
        out.flush();
        return result.isAccepted();
    }

    /** The event reaches the listener of the running web server, or of this process when none runs. */
    public void postReceive(int repoId) {
        File portFile = new File(host.dataDir, "server.port");
        try {
            URL url = new URL("http://127.0.0.1:" + Files.readString(portFile.toPath()).trim() + "/standin/refs-changed?r=" + repoId);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() == 200) {
                return;
            }
        } catch (IOException e) {
            // no web server runs
        }
        host.events.publish(new RepositoryRefsChangedEvent(host.repos.get(repoId)));
    }

    static RefChange change(String refId, String from, String to) {
        final MinimalRef ref = new SimpleMinimalRef.Builder().id(refId)
                .displayId(refId.replaceFirst("^refs/(heads|tags)/", ""))
                .type(refId.startsWith("refs/tags/") ? StandardRefType.TAG : StandardRefType.BRANCH).build();
        final RefChangeType type = ZEROS.equals(from) ? RefChangeType.ADD : ZEROS.equals(to) ? RefChangeType.DELETE : RefChangeType.UPDATE;
        return new RefChange() {
            public MinimalRef getRef() { return ref; }
            public String getFromHash() { return from; }
            public String getToHash() { return to; }
            public RefChangeType getType() { return type; }
        };
    }
}
