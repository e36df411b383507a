package com.lansavel.hook;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitRequest;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.io.SingleLineOutputHandler;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.scm.CommandInputHandler;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.Watchdog;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitCommandExitHandler;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.util.FileUtils;
import com.atlassian.bitbucket.util.Timer;
import com.atlassian.bitbucket.util.TimerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides whether commits in a push or pull request were already applied upstream, or are
 * cherry-picks, by running git cherry, for-each-ref, show and patch-id on the repository given
 * here. When pr is non-null, its source ref's latest commit is used instead of targetBranch.
 */
public class RebaseHelper
{
    private GitCommandBuilderFactory gitBuilderFactory;
    private StorageService storageService;
    private I18nService i18nService;
    private CommitService commitService;
    private boolean jirasInBrackets;
    private String targetBranch;
    private String pushedHash;
    private Repository repository;
    private PullRequest pr;

    public RebaseHelper(StorageService storageService, GitCommandBuilderFactory builderFactory, I18nService i18nService, CommitService commitService, boolean jirasInBrackets, Repository repo, String target, String pushedHash, PullRequest pr) {
        this.storageService = storageService;
        this.gitBuilderFactory = builderFactory;
        this.i18nService = i18nService;
        this.commitService = commitService;
        this.jirasInBrackets = jirasInBrackets;
        this.repository = repo;
        this.targetBranch = target;
        this.pushedHash = pushedHash;
        this.pr = pr;
    }

    /**
     * Both branches of skipRebasedCommits compare Jira ids parsed by this one rule, so switching
     * jirasInBrackets changes what counts as identical.
     */
    private Set<String> extractJiraIds(String msg) {
        if (this.jirasInBrackets) return JiraUtil.extractJiraIdsInBrackets(msg);
        else return JiraUtil.extractJiraIds(msg);
    }

    /** <pre>
     * <tt>commitIdsToJiras</tt> is a map that maps "55ad3c...4da3258" to "[ABC-1234, XYZ-5678].
     * <tt>commitIdToCommit</tt> is a map that maps "55ad3c...4da3258" to a commit object 
     *
     * Our goal is to identify commits that have already been applied upstream
     * and remove those commits from <tt>commitIdsToJiras</tt>.
     *
     * We will be invoking `git cherry` twice to evaluate if the commits we are processing
     * were already applied to the target branch, or xor, if the target branch was already
     * applied to the source branch.  If the former is true, then we want to skip-over
     * these commits.
     *
     * @param commitIdsToJiras  commitIds (ex. 12345) mapped to Jira-IDs (ex: ABC-1234)
     * @return true if commits should be skipped, false if not
     * </pre>
     */
    public boolean skipRebasedCommits(Map<String,Set<String>> commitIdsToJiras, Map<String,C> commitIdToCommit) {
        // Null or empty input returns false before any git process is started.
        if (commitIdsToJiras == null || commitIdsToJiras.isEmpty()) return false;

        // commits on the pushed side that git cherry reports as already applied upstream
        Map<String,String> forwardsIds = runGitCherry(true);

        int forwardsSize = forwardsIds.size();
        if (forwardsIds.isEmpty()) {
            // nothing on the pushed side was already applied upstream
            return false;
        }

        // only continue if every already-applied commit is one of the commits being checked
        HashSet<String> ids = new HashSet<String>(forwardsIds.keySet());
        // The keys of commitIdsToJiras must be full, lowercase ids to match, because runGitCherry
        // lowercases each line. Any already-applied commit outside this map leaves ids non-empty,
        // and the method returns false.
        ids.removeAll(commitIdsToJiras.keySet());
        if (ids.isEmpty()) {
            // calculate the reverse diff:  Y-minus-X
            Map<String,String> backwardsIds = runGitCherry(false);
            int backwardsSize = backwardsIds.size();
            // Both directions must report the same number of already-applied commits. Unequal
            // counts return false and leave the map untouched.
            if (forwardsSize == backwardsSize) {
                if (forwardsSize == 1) {
                    // With one match on each side, the single backwards key is taken as the
                    // upstream twin, and the commit of the single forwards key as its downstream
                    // copy.
                    String upstreamId = backwardsIds.keySet().iterator().next();
                    C downstream = commitIdToCommit.get(forwardsIds.keySet().iterator().next());

                    // check that the JIRA-IDs in the commit messages are identical
                    CommitRequest cr = 
                        new CommitRequest.Builder(repository, upstreamId).build();
                    Commit upstream = commitService.getCommit(cr);

                    // compare the Jira ids in the upstream/downstream commit messages
                    Set<String> upstreamJiras = extractJiraIds(upstream.getMessage());
                    Set<String> downstreamJiras = extractJiraIds(downstream.msg);
                    // Set equality means two messages with no Jira ids at all also match. The
                    // downstream commit is then dropped from the caller's map.
                    if (upstreamJiras.equals(downstreamJiras)) {
                        commitIdsToJiras.remove(downstream.commitId);
                        return true;
                    }

                } else {
                    // otherwise, compare messages, in case the commmit ids were broken
                    Set<String> seenForwardsMessages = new HashSet<>(forwardsIds.values());
                    Set<String> seenBackwardsMessages = new HashSet<>(backwardsIds.values());
                    // The values are subject lines lowercased by runGitCherry, so this comparison
                    // ignores case, and repeated subjects count once.
                    seenForwardsMessages.removeAll(seenBackwardsMessages);

                    // skip the commits if every forwards message also appears backwards
                    if (seenForwardsMessages.isEmpty()) {
                        // Mutates the caller's map in place, removing every forwards id.
                        commitIdsToJiras.keySet().removeAll(forwardsIds.keySet());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void arg(StringBuilder buf, GitScmCommandBuilder builder, String arg) {
        builder.argument(arg);
        buf.append(" ").append(arg);
    }

    /** run "git cherry upstream mine".
     * <tt>git cherry</tt> returns commits that are present on the "mine" side,
     * but not on the "upstream" side. If a commit exists both on the "mine" and
     * "upstream" sides, this commit does not get listed. Our goal is to ignore
     * those commits.
     *
     * <p>We can run this method twice, swapping the args to get the reverse
     * diff.<p>
     */ 
    private Map<String,String> runGitCherry(boolean forwards) {
        // Returns the "-" lines of git cherry as id to subject, keeping git's output order. An id
        // printed without a subject maps to "".
        GitScmCommandBuilder gitCherry = gitBuilderFactory.
            builder(repository).
            command("cherry");

        StringBuilder buf = new StringBuilder();
        String prCommit = pr != null ? pr.getFromRef().getLatestCommit() : null;

        // -v adds each commit's subject after its id; that subject becomes the map value.
        arg(buf, gitCherry, "-v");

        // Forwards runs "git cherry -v <upstream> <pushedHash>". Backwards swaps the two
        // arguments, so it lists upstream-side commits checked against the pushed side.
        if (forwards) {
            if (pr != null) {
                arg(buf, gitCherry, prCommit);
                arg(buf, gitCherry, pushedHash);
            } else {
                arg(buf, gitCherry, targetBranch);
                arg(buf, gitCherry, pushedHash);
            }

        } else {
            if (pr != null) {
                arg(buf, gitCherry, pushedHash);
                arg(buf, gitCherry, prCommit);
            } else {
                arg(buf, gitCherry, pushedHash);
                arg(buf, gitCherry, targetBranch);
            }
        }
        // exit 1 is OK and expected
        GitCommandExitHandler ignoreErr = new GitCommandExitHandler(i18nService, repository) {
            // Every non-zero exit is swallowed. A failed run therefore produces an empty map
            // rather than an exception.
            @Override public void onError(String command, int exitCode, String stdErr, Throwable thrown) {}
        };
        gitCherry.exitHandler(ignoreErr);

        GitCommand<String> cherryCmd = gitCherry.build(new MyStringOutputHandler());
        String result = cherryCmd.call();
        result = result != null ? result.trim() : "";

        StringReader sr = new StringReader(result);
        BufferedReader br = new BufferedReader(sr);
        Map<String,String> identicals = new LinkedHashMap<>();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // "-" marks a commit that git cherry found an equivalent for; "+" lines are
                // skipped. Example: "- 55ad3c... Fix ABC-1" becomes key "55ad3c...", value "fix
                // abc-1".
                if (line.startsWith("- ") && line.length() > 2) {
                    String commitId = line.substring(2).trim().toLowerCase(Locale.ENGLISH);
                    int spaceIndex = commitId.indexOf(' ');
                    String msg = "";
                    if (spaceIndex >= 0) {
                        msg = commitId.substring(spaceIndex).trim();
                        commitId = commitId.substring(0, spaceIndex).trim();
                    }
                    if ( ! "".equals(commitId)) identicals.put(commitId, msg);
                }
            }
            return identicals;
        } catch (IOException ioe) {
            // Reading lines from a StringReader does not throw IOException, so this branch is not
            // expected to run.
            throw new RuntimeException("impossible: " + ioe, ioe);
        }
    }

    /** <pre>
     * When the first commit(s) in a pull-request happen to be cherry-picks of commits
     * from the target branch, every Jira-ID that was resolved in the cherry-pick
     * will be added to the JIRA card.
     * Detect these cherry-pick commits so they can be skipped.
     * </pre>
     */
    public boolean ignoreBecauseCherryPicked(C c, String bitString, BranchModelUtil bmu) {
        // 60*60*24*183 = 15,811,200 seconds, about six months. now is divided by 1000 to match
        // authorTimeUnixSeconds. Commits this old or older are never ignored.
        final long SIX_MONTHS = 60L * 60 * 24 * 183;

        long now = System.currentTimeMillis() / 1000;
        long age = now - c.authorTimeUnixSeconds;
        if (age >= SIX_MONTHS) return false;
        // Root commits and merges, which do not have exactly one parent, are never ignored.
        if (c.parents.size() != 1) return false;

        // if this commit message is a cherry-pick of another commit that exists
        // in a matching branch, skip it.

        // First, get the commit-id from the commit message
        String srcId = extractCherryPickedCommitId(c.msg);
        // Checks run cheapest first: message parsing, then for-each-ref, then the commit lookup,
        // then two git processes for each patch id.
        if (srcId == null) return false;

        if (!passedJiraChecks(srcId, bitString, bmu)) {
            return false;
        }

        CommitRequest cr = new CommitRequest.Builder(repository, srcId).build();
        Commit srcCommit = commitService.getCommit(cr);
        String srcMessage = srcCommit.getMessage();
        // git cherry-pick -x keeps the source message and appends a trailer, so the cherry-pick's
        // message must start with the source message. The prefix test is case-sensitive.
        if (srcMessage == null || !c.msg.startsWith(srcMessage)) return false;

        // Last - we cannot rely on the commit-ids alone because they can and will be different
        // across branches, even when the change-sets are obviously the same.
        // Although this is the slowest way to do this check, it produces
        // the most reliable results:
        String srcPatchId = patchId(srcId);
        if (srcPatchId == null) return false;

        String targetPatchId = patchId(c.commitId);
        // A null target patch id makes equalsIgnoreCase return false.
        return srcPatchId.equalsIgnoreCase(targetPatchId);
    }

    /**
     * <pre>
     * @param commitId is the ID of the source commit that we check against.
     *
     * @param bitString is the bits-flag that controls which branches it makes
     * sense to check-against.
     *
     * @param bmu is the helper class that should be used to determine which
     * branch-name corresponds to which build-stage.
     *
     * @return true if the given commit-id is found in any branch that is important
     *
     * How do we know if a commit is important?
     * if a commit exists in the same branch (ie. refs/heads/feature/abc),
     * then it is important to ensure we don't ignore it yet.
     * However, if a cherry-picked commit references a commit that *only exists 
     * in a pull-request branch*, then we can go ahead and ignore the
     * cherry-pick commit
     *
     * For example if master-devel has commit ABC-#{1234} and Bob creates
     * a feature-branch off of master-devel, does some work, and Alice
     * happens to create commit |ABC-#{1234}| also, and Bob actually
     * cherry-picks Alice's change, then Jira-ID should ideally only
     * be attached to one of those commits.  We aim to pick judge to take the
     * earliest occurance
     *
     * The problem is, if Bob cherry-picks Alice's change, in a feature known
     * as a "pull-request branch", then we can't allow this condition to
     * invalidate the entire merge request.  For this statement to be true,
     * the evidence of the commit needs to come from a pull-request branch.
     * So if Bob's merge request comes from refs/heads/feature/bobs-branch-001,
     * and Alice's exists in refs/heads/pull-requests/12345/from,
     * then ignore Bob.
     *
     * We can query a bit-flag for this information exactly.
     *
     * OTOH, if Bob's cherry-picked commit actually is labeled ABC-#{3456},
     * then of course, we don't have to implement any special wrinkles.  The
     * change proceeds as normal.
     *
     * </pre>
     */
    private boolean passedJiraChecks(String commitId, String bitString, BranchModelUtil bmu) {
        // Returns true when some branch under refs/heads/ contains commitId and bmu accepts that
        // branch for bitString. Any other ref never counts.
        final int[] exit = new int[1];
        // exit 1 is OK and expected
        GitCommandExitHandler ignoreErr = new GitCommandExitHandler(i18nService, repository) {
            @Override public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
               exit[0] = exitCode;
            }
        };
        // Example:
        // ==:  git -C /var/atlassian/application-data/bitbucket/shared/data/repositories/82 for-each-ref --contains={!#@$CommitID:gets replaced dynamically @#$!} 
        // ==:  > f68602b698cd80748f266cd9126a2d3ce86564bd commit refs/heads/master

        GitScmCommandBuilder forEachRefCmd = gitBuilderFactory.
            builder(repository).command("for-each-ref");

        List<String> args = new ArrayList<String>();
        args.add("--contains=" + commitId);
        forEachRefCmd.exitHandler(ignoreErr);
        GitCommand<String> cmd = 
            ControlFreakHook.build(forEachRefCmd, args, new MyStringOutputHandler());
        Took took = Took.println(RebaseHelper.class, "passedJiraChecks()", "for-each-ref", args);
        // A non-zero exit is recorded, not thrown. An unknown id then produces no output, and the
        // method returns false.
        String forEachRef = cmd.call();
        took.done(repository);

        // For each line:
        //     Get field[2] (3rd)
        //     IF it starts with refs/heads/
        //     AND the bit-string applies to that branch
        //     THEN return true
        
        StringReader sr = new StringReader(forEachRef != null ? forEachRef : "");
        BufferedReader br = new BufferedReader(sr);
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // for-each-ref prints "<objectname> <objecttype> <refname>" by default, so toks[2]
                // is the ref name. Shorter lines are skipped.
                String[] toks = line.split("[ \\t\\n\\x0B\\f\\r]+");
                if (toks.length > 2) {
                    String branch = toks[2];
                    if (branch.startsWith("refs/heads/")) {
                        // The first accepted branch returns true; the rest of the output is not
                        // read.
                        if (bmu.bitStringAppliesToBranch(bitString, branch)) return true;
                    }
                }
            }
            return false;
        } catch (IOException ioe) {
            throw new RuntimeException("impossible " + ioe, ioe);
        }
    }

    /** Compare upstream-branches, against the current branch, based on changeset.
     * This technique is computationally expensive.
     */ 
    private String patchId(String commitId) {
        final int[] exit = new int[1];
        // git show output goes to temp files in the "ctrlfrek" subdirectory of the server temp
        // dir.
        File tempDir = FileUtils.mkdir(storageService.getTempDir().toFile(), "ctrlfrek");

        GitScmCommandBuilder showCmdBuilder = gitBuilderFactory.
            builder(repository).command("show");
        List<String> args = new ArrayList<String>();
        // The trailing "--" makes git read commitId as a revision, never as a path.
        args.add(commitId); args.add("--");

        // exit 1 is OK and expected
        GitCommandExitHandler ignoreErr = new GitCommandExitHandler(i18nService, repository) {
            @Override public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
                exit[0] = exitCode;
            }
        };
        showCmdBuilder.exitHandler(ignoreErr);

    // The handler is closed, deleting its temp file, on every exit from this block, including the
    // early returns.
    try (TmpFileOutputHandler outputHandler = new TmpFileOutputHandler(tempDir)) 
        {
        try (Timer timer = TimerUtils.start("control-freak-RebaseHelper-patch-id " + commitId)) {
            GitCommand<File> fileCmd = ControlFreakHook.build(showCmdBuilder, args, outputHandler);
            Took took = Took.println(RebaseHelper.class, "patchId() step1", "show", args);
            File diffFile = fileCmd.call();
            took.done(repository);
            // No output yields null, which ignoreBecauseCherryPicked treats as "not a
            // cherry-pick".
            if (diffFile == null) return null;
            if (diffFile.length() == 0) return null;

            GitScmCommandBuilder patchIdCmdBuilder = 
                gitBuilderFactory.builder(repository).command("patch-id");

            args = new ArrayList<>();
            // --stable keeps the id unchanged when the same file diffs appear in a different
            // order.
            args.add("--stable");
            patchIdCmdBuilder.inputHandler(new FileInputHandler(diffFile));
            patchIdCmdBuilder.exitHandler(ignoreErr);

            GitCommand<String> cmd = 
                ControlFreakHook.build(patchIdCmdBuilder, args, new SingleLineOutputHandler());
            took = Took.println(RebaseHelper.class, "patchId() step2", "patch-id", args);
            String patchId = cmd.call();
            took.done(repository);
            if (StringUtils.isEmpty(patchId)) return null;
            // patch-id prints "<patch-id> <commit-id>"; only the first field is returned.
            return StringUtils.split(patchId, " ", 2)[0];
        }
    }
    }

    /**
     * Accepts both cases, but extractCherryPickedCommitId lowercases first, so only the lowercase
     * letters are reached from there.
     */
    private static boolean validHex(char c) {
        switch (c) {
            case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
            case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
                return true;
        }
        return false;
    }

    /**
     * Returns the first run of at least 40 hex characters in a message that mentions "cherry", or
     * null. A run of 41 or more is returned whole. Shorter runs, such as the word "cafe", are
     * discarded.
     */
    private static String extractCherryPickedCommitId(String s) {
        s = s!=null ? s.trim().toLowerCase(Locale.ENGLISH) : "";
        if (s.contains("cherry")) {
            StringBuilder buf = new StringBuilder(40);
            for (int i=0; i<s.length(); i++) {
                char c = s.charAt(i);
                if (validHex(c)) {
                    buf.append(c);
                } else {
                    if (buf.length() >= 40) return buf.toString();
                    // reset the StringBuilder if we ever hit a character
                    // that's not hex, before finding a 40-character
                    // hex commit-id.
                    if (buf.length() > 0) {
                        buf = new StringBuilder(40);
                    }
                }
            }
            // the commit-id may be the last thing in the message
            if (buf.length() >= 40) return buf.toString();
        }
        return null;
    }

    /** Dump <tt>InputStream</tt> to a <tt>File</tt>.
     */ 
    private static class TmpFileOutputHandler implements CommandOutputHandler<File>, AutoCloseable {

        /**
         * Holds one git command's output in a temp file. close() deletes it.
         */
        private final File tempDir;
        private File tempFile; 
        private long bytes;

        TmpFileOutputHandler(File tempDir) {
            this.tempDir = tempDir;
        }

        /** Explicitly delete the temp-file <tt>File</tt> */
        public void close() {
            // When delete fails, deleteOnExit defers removal until the JVM exits.
            if (tempFile != null && tempFile.exists()) {
                if (!tempFile.delete())
                    tempFile.deleteOnExit();
            }
            // Clearing tempFile makes a second close() do nothing.
            tempFile = null;
        }

        /**
         * Returns the temp file holding the command output, or null if nothing was written
         */
        public File getOutput()
        {
            // Zero bytes written reads as no output.
            return bytes > 0 ? tempFile : null;
        }

        @Override
        public void process(InputStream inputStream)
        {
            try {
                tempFile = File.createTempFile("show", ".txt", tempDir);
                bytes = Bytes.streamToFile(inputStream, tempFile, /* append = */ true);
            } catch(IOException ioe) {
                // The message names the file only once it exists, which separates a create failure
                // from a write failure.
                if (tempFile == null) {
                    throw new UncheckedIOException("Could not create temp-file for git-show output", ioe);
                }
                throw new UncheckedIOException("Could not write git-show output to " + tempFile.getAbsolutePath(), ioe);
            }
        }

        @Override
        public void complete()
        {
        }

        /**
         * Watchdog callbacks are accepted and ignored.
         */
        public void setWatchdog(@Nonnull Watchdog watchdog) { }

        public void setWatchdog(com.atlassian.utils.process.Watchdog watchdog) { }
    }

    /**
     * Input handler that feeds a file to the git process
     */ 
    private static class FileInputHandler implements CommandInputHandler
    {
        /**
         * Streams the whole file to the git process's stdin; patchId uses it to feed git show
         * output to patch-id.
         */
        private final File file;

        FileInputHandler(@Nonnull File file) {
            this.file = file;
        }

        public void process(OutputStream out) {
            Bytes.fileToOut(file, out);
        }

        public void complete() { }

        public void setWatchdog(@Nonnull Watchdog watchdog) { }

        public void setWatchdog(com.atlassian.utils.process.Watchdog watchdog) { }
    }

}
