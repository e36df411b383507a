// Stand-in host: the host-UI actions (merge a pull request, create or delete a branch or tag, edit a file), each asked of the app's hook first.
package standin;

import com.atlassian.bitbucket.content.FileEditHookRequest;
import com.atlassian.bitbucket.event.branch.BranchHookRequest;
import com.atlassian.bitbucket.event.tag.TagHookRequest;
import com.atlassian.bitbucket.hook.ScmHookDetails;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestParticipant;
import com.atlassian.bitbucket.pull.PullRequestParticipantStatus;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;

public class Ui {

    private final Launcher launcher;
    private final Host host;

    public Ui(Launcher launcher) {
        this.launcher = launcher;
        this.host = launcher.host;
    }

    /**
     * merge PR USER | branch REPO USER create NAME START | branch REPO USER delete NAME
     * | tag REPO USER create NAME START [MESSAGE] | tag REPO USER delete NAME
     * | edit REPO USER BRANCH PATH CONTENT MESSAGE. Returns whether the hook accepted.
     */
    public boolean run(String... args) throws IOException {
        if ("merge".equals(args[0])) {
            return merge(pullRequest(Integer.parseInt(args[1])), signIn(args[2]));
        }
        Repository r = host.repos.get(Integer.parseInt(args[1]));
        ApplicationUser user = signIn(args[2]);
        String op = args[3];
        switch (args[0]) {
            case "branch":
                if ("create".equals(op)) {
                    String to = git(r, null, null, "rev-parse", "--verify", args[5] + "^{commit}");
                    return ask(new BranchRequest(r, Launcher.change("refs/heads/" + args[4], Launcher.ZEROS, to)));
                }
                String from = git(r, null, null, "rev-parse", "--verify", "refs/heads/" + args[4]);
                return ask(new BranchRequest(r, Launcher.change("refs/heads/" + args[4], from, Launcher.ZEROS)));
            case "tag":
                if ("create".equals(op)) {
                    String target = git(r, null, null, "rev-parse", "--verify", args[5] + "^{commit}");
                    if (args.length > 6) {
                        target = git(r, null, "object " + target + "\ntype commit\ntag " + args[4] + "\ntagger " + user.getDisplayName()
                                + " <" + user.getEmailAddress() + "> " + System.currentTimeMillis() / 1000 + " +0000\n\n" + args[6] + "\n", "mktag");
                    }
                    return ask(new TagRequest(r, Launcher.change("refs/tags/" + args[4], Launcher.ZEROS, target)));
                }
                String tag = git(r, null, null, "rev-parse", "--verify", "refs/tags/" + args[4]);
                return ask(new TagRequest(r, Launcher.change("refs/tags/" + args[4], tag, Launcher.ZEROS)));
            case "edit":
                return edit(r, user, args[3], args[4], args[5], args[6]);
            default:
                throw new IllegalArgumentException("Unknown action " + args[0]);
        }
    }

    private ApplicationUser signIn(String name) {
        Host.User user = host.user(name);
        if (user == null) {
            throw new IllegalArgumentException("No user " + name + " in the data file");
        }
        host.signIn(user);
        return user;
    }

    /** A merge commit of the source onto the target, which the target moves to when accepted. */
    private boolean merge(PR pr, ApplicationUser user) {
        String target = pr.getToRef().getLatestCommit();
        String tree = git(pr.repo, null, null, "merge-tree", "--write-tree", target, pr.getFromRef().getLatestCommit()).split("\n")[0];
        String merge = git(pr.repo, identity(user), null, "commit-tree", tree, "-p", target, "-p", pr.getFromRef().getLatestCommit(),
                "-m", "Merge pull request #" + pr.id + " from " + pr.getFromRef().getDisplayId() + " into " + pr.getToRef().getDisplayId());
        return ask(new MergeRequest(pr, Launcher.change(pr.getToRef().getId(), target, merge)));
    }

    /** A commit on the branch's tip that sets the file's content. */
    private boolean edit(Repository r, ApplicationUser user, String branch, String path, String content, String message) throws IOException {
        String tip = git(r, null, null, "rev-parse", "--verify", "refs/heads/" + branch);
        File index = File.createTempFile("index", null, new File(host.dataDir, "tmp"));
        try {
            Map<String, String> env = identity(user);
            env.put("GIT_INDEX_FILE", index.getPath());
            git(r, env, null, "read-tree", tip);
            String blob = git(r, env, content, "hash-object", "-w", "--stdin");
            git(r, env, null, "update-index", "--add", "--cacheinfo", "100644," + blob + "," + path);
            String commit = git(r, env, null, "commit-tree", git(r, env, null, "write-tree"), "-p", tip, "-m", message);
            return ask(new EditRequest(r, Launcher.change("refs/heads/" + branch, tip, commit)));
        } finally {
            index.delete();
        }
    }

    private static Map<String, String> identity(ApplicationUser user) {
        Map<String, String> env = new HashMap<>();
        env.put("GIT_AUTHOR_NAME", user.getDisplayName());
        env.put("GIT_AUTHOR_EMAIL", user.getEmailAddress());
        env.put("GIT_COMMITTER_NAME", user.getDisplayName());
        env.put("GIT_COMMITTER_EMAIL", user.getEmailAddress());
        return env;
    }

    /** Asks the app's hook; the ref moves only when it accepts. */
    private boolean ask(Request req) {
        RefChange rc = req.changes.get(0);
        PrintWriter out = new PrintWriter(System.out, true);
        // The hook context is null here as well, where Bitbucket passes the hook one.
        boolean accepted = Launcher.report(launcher.preReceive.preUpdate(null, req), out);
        if (accepted) {
            if (Launcher.ZEROS.equals(rc.getToHash())) {
                git(req.repo, null, null, "update-ref", "-d", rc.getRef().getId(), rc.getFromHash());
            } else {
                git(req.repo, null, null, "update-ref", rc.getRef().getId(), rc.getToHash(), rc.getFromHash());
            }
            launcher.postReceive(req.repo.getId());
            out.println("Accepted: " + rc.getRef().getId() + " " + rc.getFromHash() + " -> " + rc.getToHash());
        }
        return accepted;
    }

    private String git(Repository r, Map<String, String> env, String input, String... args) {
        List<String> cmd = new ArrayList<>(List.of("git"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(host.repoDir(r)).redirectErrorStream(true);
        if (env != null) {
            pb.environment().putAll(env);
        }
        try {
            Process p = pb.start();
            try (OutputStream in = p.getOutputStream()) {
                if (input != null) {
                    in.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("git " + String.join(" ", args) + " failed: " + out);
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** A pull request of the data file, its two sides as they stand in the repository now. */
    PR pullRequest(int id) {
        for (Object o : host.data.optJSONArray("pullRequests")) {
            JSONObject j = (JSONObject) o;
            if (j.getInt("id") == id) {
                return new PR(j);
            }
        }
        throw new IllegalArgumentException("No pull request " + id + " in the data file");
    }

    class PR implements PullRequest {
        final long id;
        final Repository repo;
        final PullRequestRef from, to;
        final Set<PullRequestParticipant> reviewers = new LinkedHashSet<>();

        PR(JSONObject j) {
            id = j.getLong("id");
            repo = host.repos.get(j.getInt("repository"));
            from = host.git.branch(repo, j.getString("from"));
            to = host.git.branch(repo, j.getString("to"));
            if (from == null || to == null) {
                throw new IllegalStateException("Pull request " + id + " needs branches " + j.getString("from") + " and " + j.getString("to"));
            }
            JSONObject r = j.getJSONObject("reviewers");
            for (String name : r.keySet()) {
                reviewers.add(participant(name, PullRequestParticipantStatus.valueOf(r.getString(name))));
            }
        }

        private PullRequestParticipant participant(String name, PullRequestParticipantStatus status) {
            final Host.User user = host.user(name);
            return new PullRequestParticipant() {
                public ApplicationUser getUser() { return user; }
                public PullRequestParticipantStatus getStatus() { return status; }
            };
        }

        public long getId() { return id; }
        public PullRequestRef getFromRef() { return from; }
        public PullRequestRef getToRef() { return to; }
        public Set<PullRequestParticipant> getReviewers() { return reviewers; }
    }

    /** A change made through the host's UI: no git client sees its output. */
    static class Request implements RepositoryHookRequest {
        final Repository repo;
        final List<RefChange> changes;

        Request(Repository repo, RefChange change) {
            this.repo = repo;
            this.changes = List.of(change);
        }

        public Repository getRepository() { return repo; }
        public Collection<RefChange> getRefChanges() { return changes; }
        public boolean isDryRun() { return false; }
        public Optional<ScmHookDetails> getScmHookDetails() { return Optional.empty(); }
    }

    static class MergeRequest extends Request implements PullRequestMergeHookRequest {
        final PR pr;

        MergeRequest(PR pr, RefChange change) {
            super(pr.repo, change);
            this.pr = pr;
        }

        public PullRequest getPullRequest() { return pr; }
    }

    static class BranchRequest extends Request implements BranchHookRequest {
        BranchRequest(Repository repo, RefChange change) { super(repo, change); }
    }

    static class TagRequest extends Request implements TagHookRequest {
        TagRequest(Repository repo, RefChange change) { super(repo, change); }
    }

    static class EditRequest extends Request implements FileEditHookRequest {
        EditRequest(Repository repo, RefChange change) { super(repo, change); }
    }
}
