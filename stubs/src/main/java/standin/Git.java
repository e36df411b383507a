// Stand-in host: runs real git in the repositories' directories, and serves refs, commits and branch models from them.
package standin;

import com.atlassian.bitbucket.branch.model.BranchClassifier;
import com.atlassian.bitbucket.branch.model.BranchModel;
import com.atlassian.bitbucket.branch.model.BranchModelService;
import com.atlassian.bitbucket.branch.model.BranchType;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.io.SingleLineOutputHandler;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.NoDefaultBranchException;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitCommandExitHandler;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.scm.git.command.revlist.GitRevListBuilder;
import com.atlassian.bitbucket.scm.git.command.revlist.GitRevListOrder;
import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.util.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class Git {

    private final Host host;

    public final GitCommandBuilderFactory builderFactory = r -> new Builder(r);
    public final GitScm gitScm = new GitScm() {
        public Optional<Version> getVersion() {
            return Optional.of(new Version(execute(new File("."), List.of("git", "--version"), null, new SingleLineOutputHandler(), null)));
        }

        public GitCommandBuilderFactory getCommandBuilderFactory() {
            return builderFactory;
        }
    };
    public final RefService refService = this::defaultBranch;
    public final CommitService commitService = req -> {
        final String id = run(req.getRepository(), "rev-parse", "--verify", req.getCommitId() + "^{commit}");
        final String msg = run(req.getRepository(), "log", "-1", "--format=%B", id);
        return (Commit) () -> msg;
    };
    public final Models branchModelService = new Models();

    Git(Host host) {
        this.host = host;
    }

    /** Runs git in the repository and returns its trimmed output; a failure throws. */
    public String run(Repository r, String... args) {
        List<String> cmd = new ArrayList<>(List.of("git"));
        cmd.addAll(Arrays.asList(args));
        return execute(host.repoDir(r), cmd, null, new Output(), null);
    }

    /** Keeps the whole output, stripped of surrounding white space. */
    static class Output implements CommandOutputHandler<String> {
        private String output;

        public void process(InputStream in) {
            output = readAll(in).strip();
        }

        public void complete() {
        }

        public String getOutput() {
            return output;
        }
    }

    /**
     * Feeds the input handler, hands stdout to the output handler and, on a non-zero exit, calls
     * the exit handler's onError (throwing when there is none). The output is read after
     * complete().
     */
    static <T> T execute(File dir, List<String> cmd, CommandInputHandler in, CommandOutputHandler<T> out, GitCommandExitHandler exit) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
            pb.environment().put("GIT_TERMINAL_PROMPT", "0");
            Process p = pb.start();
            CompletableFuture<Void> writer = CompletableFuture.runAsync(() -> {
                try (OutputStream os = p.getOutputStream()) {
                    if (in != null) {
                        in.process(os);
                        in.complete();
                    }
                } catch (IOException e) {
                    // the command stopped reading its input
                }
            });
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> readAll(p.getErrorStream()));
            try (InputStream stdout = p.getInputStream()) {
                out.process(stdout);
                stdout.transferTo(OutputStream.nullOutputStream());
            }
            int code = p.waitFor();
            writer.join();
            if (code != 0) {
                String command = String.join(" ", cmd.subList(1, cmd.size()));
                if (exit == null) {
                    throw new IllegalStateException(command + " failed with exit code " + code + ": " + err.join());
                }
                exit.onError(command, code, err.join(), null);
            }
            out.complete();
            return out.getOutput();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private class Builder implements GitScmCommandBuilder {
        final Repository repository;
        final List<String> cmd = new ArrayList<>(List.of("git"));
        CommandInputHandler input;
        GitCommandExitHandler exit;

        Builder(Repository repository) {
            this.repository = repository;
        }

        public GitScmCommandBuilder command(String command) {
            cmd.add(command);
            return this;
        }

        public GitScmCommandBuilder argument(String argument) {
            cmd.add(argument);
            return this;
        }

        public GitScmCommandBuilder inputHandler(CommandInputHandler handler) {
            input = handler;
            return this;
        }

        public GitScmCommandBuilder exitHandler(GitCommandExitHandler handler) {
            exit = handler;
            return this;
        }

        public <T> GitCommand<T> build(CommandOutputHandler<T> handler) {
            final List<String> command = new ArrayList<>(cmd);
            final CommandInputHandler in = input;
            final GitCommandExitHandler ex = exit;
            return new GitCommand<T>() {
                public T call() {
                    return execute(host.repoDir(repository), command, in, handler, ex);
                }

                public GitCommand<T> synchronous() {
                    return this;
                }
            };
        }

        public GitRevListBuilder revList() {
            command("rev-list");
            final Builder b = this;
            return new GitRevListBuilder() {
                public GitRevListBuilder branches(boolean on) { if (on) b.argument("--branches"); return this; }
                public GitRevListBuilder tags(boolean on) { if (on) b.argument("--tags"); return this; }
                // The order argument is ignored, and every order gives --date-order, unlike
                // Bitbucket, which applies the order asked for.
                public GitRevListBuilder order(GitRevListOrder order) { b.argument("--date-order"); return this; }
                public GitRevListBuilder format(String format) { b.argument("--format=" + format); return this; }
                public GitRevListBuilder limit(int limit) { b.argument("--max-count=" + limit); return this; }
                public GitRevListBuilder exitHandler(GitCommandExitHandler handler) { b.exitHandler(handler); return this; }
                public <T> GitCommand<T> build(CommandOutputHandler<T> handler) { return b.build(handler); }
            };
        }
    }

    /** A branch or pull-request side as it stands in the repository now. */
    static class SimpleRef implements Branch, PullRequestRef {
        final String id, displayId, latestCommit;

        SimpleRef(String id, String latestCommit) {
            this.id = id;
            this.displayId = id.replaceFirst("^refs/heads/", "");
            this.latestCommit = latestCommit;
        }

        public String getId() { return id; }
        public String getDisplayId() { return displayId; }
        public String getLatestCommit() { return latestCommit; }
    }

    /** The branch's tip, or null when it does not exist. */
    SimpleRef branch(Repository r, String name) {
        String ref = name.startsWith("refs/") ? name : "refs/heads/" + name;
        String tip = execute(host.repoDir(r), List.of("git", "rev-parse", "--verify", "-q", ref + "^{commit}"), null,
                new SingleLineOutputHandler(), new GitCommandExitHandler(null, r) {
                    @Override
                    public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
                    }
                });
        return tip == null || tip.isEmpty() ? null : new SimpleRef(ref, tip);
    }

    private Branch defaultBranch(Repository r) {
        String name = run(r, "symbolic-ref", "HEAD");
        Branch b = branch(r, name);
        if (b == null) {
            throw new NoDefaultBranchException(name);
        }
        return b;
    }

    /** The branch model of the data file: development defaults to the default branch. */
    public class Models implements BranchModelService {
        public BranchModel getModel(Repository r) {
            final Configuration conf = getWrappedObject().getConfiguration(r);
            final SimpleRef dev = branch(r, conf.development.getRefId());
            if (dev == null) {
                throw new IllegalStateException("The development branch " + conf.development.getRefId() + " does not exist");
            }
            final SimpleRef prod = conf.production != null ? branch(r, conf.production.getRefId()) : null;
            return new BranchModel() {
                public Branch getDevelopment() { return dev; }
                public Branch getProduction() { return prod; }
                public Set<BranchType> getTypes() { return conf.types; }
                public BranchClassifier getClassifier() {
                    return ref -> {
                        for (BranchType t : conf.types) {
                            if (ref.getDisplayId().startsWith(((Type) t).prefix)) {
                                return t;
                            }
                        }
                        return null;
                    };
                }
            };
        }

        public Models getWrappedObject() {
            return this;
        }

        public Configuration getConfiguration(Scope scope) {
            return getConfiguration(((com.atlassian.bitbucket.scope.RepositoryScope) scope).getRepository());
        }

        Configuration getConfiguration(Repository r) {
            return new Configuration(((Host.Repo) r).branchModel, run(r, "symbolic-ref", "HEAD"));
        }
    }

    public static class RefId {
        private final String refId;

        RefId(String refId) {
            this.refId = refId;
        }

        public String getRefId() {
            return refId;
        }
    }

    public static class Type implements BranchType {
        private final String id, prefix;

        Type(String id, String prefix) {
            this.id = id;
            this.prefix = prefix;
        }

        public String getId() {
            return id;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /** The configured model: an empty prefix leaves its type out. */
    public static class Configuration {
        final RefId development, production;
        final Set<BranchType> types = new LinkedHashSet<>();

        Configuration(JSONObject j, String defaultBranch) {
            development = new RefId(refs(j.optString("development", defaultBranch)));
            production = j.has("production") ? new RefId(refs(j.getString("production"))) : null;
            for (String type : List.of("BUGFIX", "FEATURE", "HOTFIX", "RELEASE")) {
                String prefix = j.optString(type.toLowerCase(), type.toLowerCase() + "/");
                if (!prefix.isEmpty()) {
                    types.add(new Type(type, prefix));
                }
            }
        }

        private static String refs(String name) {
            return name.startsWith("refs/") ? name : "refs/heads/" + name;
        }

        public RefId getDevelopment() { return development; }
        public RefId getProduction() { return production; }
        public Set<BranchType> getTypes() { return types; }
    }
}
