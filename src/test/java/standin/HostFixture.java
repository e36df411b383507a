package standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stand-in host of the sample data file in a temporary directory, with clones to push from. */
public class HostFixture {

    public final Launcher launcher;
    public final Host host;
    public final PluginSettings settings;
    private final Path tmp;
    public int exitCode;
    public String out;

    public HostFixture(Path tmp) throws IOException {
        this.tmp = tmp;
        launcher = new Launcher(new File("stubs/data.json").getAbsoluteFile(), tmp.resolve("data").toFile());
        host = launcher.host;
        settings = host.settings;
        launcher.init();
    }

    /** Runs git as the named user (null: anonymous) and returns its output; exitCode holds the exit code. */
    public String git(File dir, String user, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("git", "-c", "init.defaultBranch=master"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().remove("STANDIN_USER");
        if (user != null) {
            pb.environment().put("STANDIN_USER", user);
        }
        String email = user != null ? user + "@example.com" : "nobody@example.com";
        pb.environment().put("GIT_AUTHOR_NAME", user != null ? host.user(user).getDisplayName() : "Nobody");
        pb.environment().put("GIT_AUTHOR_EMAIL", email);
        pb.environment().put("GIT_COMMITTER_NAME", user != null ? host.user(user).getDisplayName() : "Nobody");
        pb.environment().put("GIT_COMMITTER_EMAIL", email);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = p.waitFor();
        return out;
    }

    /** Pushes the refspecs to origin as the user; out holds git's output. */
    public int push(File clone, String user, String... refspecs) throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(List.of("push", "origin"));
        args.addAll(Arrays.asList(refspecs));
        out = git(clone, user, args.toArray(new String[0]));
        return exitCode;
    }

    /** Runs a host-UI action of the launcher; out holds what it printed. */
    public boolean ui(String... args) throws IOException {
        PrintStream before = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            return new Ui(launcher).run(args);
        } finally {
            System.setOut(before);
            out = buf.toString(StandardCharsets.UTF_8);
        }
    }

    /** A clone of the repository, with a first commit the user pushed to master. */
    public File pushedClone(int repoId, String user) throws IOException, InterruptedException {
        File clone = clone(repoId, "clone");
        commit(clone, user, "a.txt", "1", "one");
        if (push(clone, user, "master") != 0) {
            throw new IllegalStateException(out);
        }
        return clone;
    }

    public File clone(int repoId, String name) throws IOException, InterruptedException {
        git(tmp.toFile(), null, "clone", "-q", host.repoDir(host.repos.get(repoId)).getPath(), name);
        return tmp.resolve(name).toFile();
    }

    /** Writes the file and commits it as the user; returns the new commit id. */
    public String commit(File clone, String user, String file, String content, String message) throws IOException, InterruptedException {
        File f = new File(clone, file);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        git(clone, user, "add", "-A");
        git(clone, user, "commit", "-q", "--allow-empty", "-m", message);
        return git(clone, user, "rev-parse", "HEAD").trim();
    }
}
