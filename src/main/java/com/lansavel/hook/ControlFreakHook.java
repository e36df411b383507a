/*
 * Decides whether a set of ref changes, arriving as a push, a pull-request merge or a change made
 * in the UI, breaks any rule in the repository's effective settings. processReceive returns early
 * when the hook is off for this kind of repository or the user is exempt; otherwise it builds one
 * Check and sends each branch ref to checkBranch and each tag ref to checkTag. Those methods call
 * checkCommits, which lists the new commits with git log, reads their blob sizes in one cat-file
 * batch, and applies the general rules and then the Jira rules. A broken rule prints a "*** " line
 * to the shared writer and clears Check.ok, and checking goes on, so one push can report many
 * problems. veto then wraps that report into the rejection.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.branch.model.BranchModelService;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.io.SingleLineOutputHandler;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestParticipant;
import com.atlassian.bitbucket.pull.PullRequestParticipantStatus;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitCommandExitHandler;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.user.UserType;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides a push, merge or change made through the application against the repository's
 * effective settings, writing one report line per broken rule.
 */
public class ControlFreakHook {

    public static final String VERSION = "1.0.0";

    /**
     * How the change reached the hook. In the code here only MERGE_PUSH changes behaviour: it
     * lifts the pull-requests-only rule, makes the foxtrot setting be read through allowsMerge
     * instead of allowsPush, and, together with a pull request, turns on the merge-policy checks.
     * PUSH, TAG_THRU_UI and OTHER are all handled the same way.
     */
    public enum ControlFreakCommitType {
        PUSH, MERGE_PUSH, TAG_THRU_UI, OTHER
    }

    /**
     * Used only to pick the one-line summary in veto. PUSH gives the push wording and EDIT gives
     * the change wording.
     */
    public enum VetoType {
        PUSH, EDIT
    }

    /**
     * The services are injected once and shared by every call. State for a single decision lives
     * in Check, not in these final fields.
     */
    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationPropertiesService applicationPropertiesService;
    private final AuthenticationContext authenticationContext;
    private final BranchModelService branchModelService;
    private final UserService userService;
    private final PermissionService permissionService;
    private final RepositoryService repositoryService;
    private final CommitService commitService;
    private final SecurityService securityService;
    private final GitCommandBuilderFactory gitBuilderFactory;
    private final StorageService storageService;
    private final RefService refService;
    private final I18nService i18nService;

    public ControlFreakHook(
      final PluginSettingsFactory pluginSettingsFactory,
      final ApplicationPropertiesService applicationPropertiesService,
      final AuthenticationContext authenticationContext,
      final BranchModelService branchModelService,
      final UserService userService,
      final PermissionService permissionService,
      final RepositoryService repositoryService,
      final CommitService commitService,
      final SecurityService securityService,
      final GitCommandBuilderFactory gitBuilderFactory,
      final StorageService storageService,
      final RefService refService,
      final I18nService i18nService
    ) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationPropertiesService = applicationPropertiesService;
        this.authenticationContext = authenticationContext;
        this.branchModelService = branchModelService;
        this.userService = userService;
        this.permissionService = permissionService;
        this.repositoryService = repositoryService;
        this.commitService = commitService;
        this.securityService = securityService;
        this.gitBuilderFactory = gitBuilderFactory;
        this.storageService = storageService;
        this.refService = refService;
        this.i18nService = i18nService;
    }

    /**
     * Adds each argument in order, then builds the command with the output handler.
     */
    public static <T> GitCommand<T> build(final GitScmCommandBuilder builder, final List<String> args, final CommandOutputHandler<T> handler) {
        // Arguments are added in list order, so the list is the exact git argument vector that
        // follows the command. The builder passed in is modified in place.
        for (String arg : args) {
            builder.argument(arg);
        }
        return builder.build(handler);
    }

    /**
     * The rejection carries the report written so far, headed by the repository's effective
     * banner. When alreadyPrinted, the pusher has seen the report, so only the banner is carried.
     */
    public static RepositoryHookResult veto(final PrintWriter pw, final StringWriter sw, final VetoType type, final boolean alreadyPrinted, final Repository r, final PluginSettings settings) {
        // The flush moves text still buffered in the PrintWriter into sw before sw.toString() is
        // read. Without it, the end of the report could be lost.
        pw.flush();
        // The banner is looked up with the same project, repository and settings precedence as
        // every rule. An empty value means no banner line is added.
        final String banner = Config.getEffectiveValue(Config.BANNER, r.getProject(), r, settings);
        final StringBuilder detail = new StringBuilder();
        if (!"".equals(banner)) {
            detail.append(banner).append('\n');
        }
        if (!alreadyPrinted) {
            // Example: banner "Read the rules" and report "*** [main] deleting this branch is not
            // allowed.\n" give a detail of the banner, a newline, and then the report line.
            detail.append(sw.toString());
        }
        final String summary = type == VetoType.PUSH ? "Push rejected by Control Freak" : "Change rejected by Control Freak";
        return RepositoryHookResult.rejected(summary, detail.toString());
    }

    /**
     * Returns false when any rule of the repository's effective settings is broken by the ref
     * changes; pr is set only for pull-request merges.
     */
    public boolean processReceive(final Repository r, final Collection<RefChange> refChanges, final PrintWriter pw, final ControlFreakCommitType type, final PullRequest pr) {
        // Config.getEffectiveValue takes the project, the repository and this global settings
        // object. Every lookup below therefore resolves against the same three.
        final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        final Project p = r.getProject();
        // The current user may be null. isExempt then treats the user as not exempt, and Check.may
        // denies every permission.
        final ApplicationUser user = authenticationContext.getCurrentUser();
        // A disabled hook or an exempt user gives true without checking anything or writing
        // anything to the report.
        if (!hookEnabled(r, p, settings) || isExempt(user, p, r, settings)) {
            return true;
        }
        // One branch model helper per decision, shared through Check by the naming, coverage and
        // rebase logic.
        final BranchModelUtil bmu = new BranchModelUtil(securityService, branchModelService, r);
        final Check check = new Check(r, p, settings, user, pw, type, pr, bmu);
        // Counts branch updates that are not fast-forwards, that is, those checkBranch reports as
        // rewrites. Deletes and new branches never add to it.
        int rewrites = 0;
        for (RefChange rc : refChanges) {
            final String refId = rc.getRef().getId();
            // The short name is passed on, so "refs/heads/feature/x" becomes "feature/x". Refs
            // under any other namespace get no checks at all.
            if (refId.startsWith("refs/heads/")) {
                if (checkBranch(check, rc, refId.substring("refs/heads/".length()))) {
                    rewrites++;
                }
            } else if (refId.startsWith("refs/tags/")) {
                // Tags are also passed by short name; checkTag rebuilds "refs/tags/..." where a
                // rule needs the full ref.
                checkTag(check, rc, refId.substring("refs/tags/".length()));
            }
        }
        // Example: force-pushing two branches in one push gives rewrites 2. That fails here unless
        // multi-branch rewrites are allowed, even if each branch's own no-rewrite rule passed.
        if (rewrites > 1 && !check.yes(Config.PUSH_POLICY_MULTI_REWRITES_ALLOWED)) {
            check.fail("rewriting history of " + rewrites + " branches in one push is not allowed.");
        }
        // ok is false as soon as fail has run at least once, during any of the checks above.
        return check.ok;
    }

    /**
     * The state of one decision: the effective settings, the user, and whether a rule broke.
     */
    private class Check {
        /**
         * These fields copy the decision's inputs so that the check methods take a single
         * parameter instead of eight.
         */
        final Repository r;
        final Project p;
        final PluginSettings settings;
        final ApplicationUser user;
        final PrintWriter pw;
        final ControlFreakCommitType type;
        final PullRequest pr;
        final BranchModelUtil bmu;
        /**
         * Starts true and is only ever cleared by fail. It is never set back to true, so a single
         * broken rule decides the result.
         */
        boolean ok = true;

        Check(Repository r, Project p, PluginSettings settings, ApplicationUser user, PrintWriter pw, ControlFreakCommitType type, PullRequest pr, BranchModelUtil bmu) {
            this.r = r;
            this.p = p;
            this.settings = settings;
            this.user = user;
            this.pw = pw;
            this.type = type;
            this.pr = pr;
            this.bmu = bmu;
        }

        /**
         * Each call resolves the key through Config again; nothing is cached within a decision.
         */
        String value(String key) {
            return Config.getEffectiveValue(key, p, r, settings);
        }

        boolean yes(String key) {
            return Config.getEffectiveBoolean(key, p, r, settings);
        }

        /** True when the bitmap setting covers the branch (a short name) or tag ("refs/tags/..."). */
        boolean covers(String key, String ref) {
            return bmu.bitStringAppliesToBranch(value(key), ref);
        }

        boolean may(Permission permission) {
            // A null user has no permission at all, so every rule that demands admin or write
            // access fails for that user.
            return user != null && permissionService.hasRepositoryPermission(user, r, permission);
        }

        /**
         * fail does not stop the caller. Each broken rule adds its own "*** " line, and the
         * remaining checks still run.
         */
        void fail(String line) {
            pw.println("*** " + line);
            ok = false;
        }
    }

    /**
     * The repository falls into one of four kinds, by personal versus regular project and fork
     * versus non-fork. Each kind has its own on/off switch.
     */
    private boolean hookEnabled(final Repository r, final Project p, final PluginSettings settings) {
        final boolean personal = p.getType() == ProjectType.PERSONAL;
        final String kind;
        if (personal) {
            kind = r.isFork() ? Config.HOOK_ENABLED_FOR_PERSONAL_FORKS : Config.HOOK_ENABLED_FOR_PERSONALS;
        } else {
            kind = r.isFork() ? Config.HOOK_ENABLED_FOR_FORKS : Config.HOOK_ENABLED_FOR_REGULARS;
        }
        if (!Config.getEffectiveBoolean(kind, p, r, settings)) {
            return false;
        }
        // An empty repository is checked only when the hook is enabled for empties. Because of the
        // short-circuit, repositoryService.isEmpty is only asked when that setting is off.
        return Config.getEffectiveBoolean(Config.HOOK_ENABLED_FOR_EMPTIES, p, r, settings) || !repositoryService.isEmpty(r);
    }

    /**
     * Exempt users are stored as ids ("3,17"), exempt groups as a JSON array.
     */
    private boolean isExempt(final ApplicationUser user, final Project p, final Repository r, final PluginSettings settings) {
        // A null user is never exempt, so an unauthenticated change is always checked.
        if (user == null) {
            return false;
        }
        // Service accounts are exempt only as a whole, through this one setting.
        if (user.getType() == UserType.SERVICE && Config.getEffectiveBoolean(Config.HOOK_EXEMPT_ALL_SERVICE_ACCOUNTS, p, r, settings)) {
            return true;
        }
        // Each comma-separated entry is trimmed and compared with the user's id as a decimal
        // string. Example: with "3, 17", user 17 matches because " 17" trims to "17".
        for (String id : Config.getEffectiveValue(Config.HOOK_EXEMPTIONS_USERS, p, r, settings).split(",")) {
            if (id.trim().equals(Integer.toString(user.getId()))) {
                return true;
            }
        }
        // Exempt groups are stored as a JSON array of group names. Membership in any one of them
        // is enough.
        final List<String> groups = Java2Json.parseToList(Config.getEffectiveValue(Config.HOOK_EXEMPTIONS_GROUPS, p, r, settings));
        for (String group : groups) {
            if (userService.isUserInGroup(user, group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks one branch change; returns true when it rewrites history.
     */
    private boolean checkBranch(final Check c, final RefChange rc, final String branch) {
        // Becomes true only for an update whose old tip is not an ancestor of the new tip. The
        // caller counts these for the multi-rewrite rule.
        boolean rewrite = false;
        // For a delete, only the no-deletes rule applies here. The pull-requests-only check
        // further down still runs for deletes too.
        if (rc.getType() == RefChangeType.DELETE) {
            if (c.covers(Config.PUSH_POLICY_NO_DELETES_ON, branch)) {
                c.fail("[" + branch + "] deleting this branch is not allowed.");
            }
        } else if (rc.getType() == RefChangeType.UPDATE && !isAncestor(c.r, rc.getFromHash(), rc.getToHash())) {
            rewrite = true;
            if (c.covers(Config.PUSH_POLICY_NO_REWRITES_ON, branch)) {
                c.fail("[" + branch + "] rewriting history of this branch is not allowed.");
            }
        }
        // A pull-request merge is itself the permitted path, so this rule is skipped for
        // MERGE_PUSH. Every other type must not touch a covered branch.
        if (c.type != ControlFreakCommitType.MERGE_PUSH && c.covers(Config.PUSH_POLICY_PRS_ONLY_ON, branch)) {
            // The only exception is creating a new branch while the exception is enabled. The user
            // needs REPO_ADMIN when the setting is "admin" and REPO_WRITE for any other value.
            final boolean exception = rc.getType() == RefChangeType.ADD && c.yes(Config.PUSH_POLICY_NEW_BRANCH_EXCEPTION_ENABLED)
              && c.may("admin".equals(c.value(Config.PUSH_POLICY_NEW_BRANCH_EXCEPTION_USER)) ? Permission.REPO_ADMIN : Permission.REPO_WRITE);
            if (!exception) {
                c.fail("[" + branch + "] changes to this branch must go through pull requests.");
            }
        }
        // Naming rules apply only when a branch is created, never to updates of an existing
        // branch.
        if (rc.getType() == RefChangeType.ADD) {
            checkNewBranchName(c, branch);
        }
        if (rc.getType() != RefChangeType.DELETE) {
            // Rewritten updates skip the foxtrot check; only fast-forward updates are examined for
            // the first-parent shape.
            if (!rewrite && rc.getType() == RefChangeType.UPDATE) {
                checkFoxtrot(c, rc, branch);
            }
            // An update checks the commits reachable from the new tip but not from the old tip. A
            // new branch checks the commits that no existing branch head reaches.
            checkCommits(c, rc, branch, rc.getType() == RefChangeType.UPDATE ? rc.getFromHash() : "--branches");
        }
        // Merge policy needs all three conditions: a merge, a known pull request, and a branch
        // update rather than an add or a delete.
        if (c.type == ControlFreakCommitType.MERGE_PUSH && c.pr != null && rc.getType() == RefChangeType.UPDATE) {
            checkMerge(c, rc, branch);
        }
        return rewrite;
    }

    /**
     * Merge policy for a pull request merged into the branch: fast-forward and squash shapes,
     * approvals and "needs work" verdicts.
     */
    private void checkMerge(final Check c, final RefChange rc, final String branch) {
        // The source tip is the pull request's from-ref latest commit. It is compared against the
        // target branch's old tip.
        final String source = c.pr.getFromRef().getLatestCommit();
        final String at = "[" + branch + "] pull request #" + c.pr.getId() + ": ";
        // The fast-forward rule requires the target's old tip to be in the source's history.
        // Otherwise the merge would not be a plain fast-forward of the target.
        if (c.covers(Config.MERGE_POLICY_FF_ON, branch) && !isAncestor(c.r, rc.getFromHash(), source)) {
            c.fail(at + "the source branch must contain the tip of " + branch + " (rebase it first).");
        }
        // rev-list --count old..source counts the source commits that the target lacks. Example: a
        // source two commits ahead gives "2" and fails, while a single commit gives "1" and
        // passes.
        if (c.covers(Config.MERGE_POLICY_SQUASH_ON, branch) && !"1".equals(git(c.r, "rev-list", "--count", rc.getFromHash() + ".." + source))) {
            c.fail(at + "the pull request must add exactly one commit (squash it first).");
        }
        if (c.yes(Config.MERGE_POLICY_APPROVALS_ENABLED) && c.covers(Config.MERGE_POLICY_APPROVALS_ON, branch)) {
            int reviewers = 0;
            int approvals = 0;
            for (PullRequestParticipant reviewer : c.pr.getReviewers()) {
                // Users are compared by id, so the person merging is found among the reviewers by
                // identity and not by name.
                final boolean self = c.user != null && c.user.getId() == reviewer.getUser().getId();
                // A skipped reviewer counts toward neither total. Example: three reviewers, where
                // one is the merger with ignore-self on, one is a read-only approver with
                // ignore-read-only on, and one has approved, give reviewers 1 and approvals 1.
                if ((self && c.yes(Config.MERGE_POLICY_APPROVALS_IGNORE_SELF))
                  || (c.yes(Config.MERGE_POLICY_APPROVALS_IGNORE_RO) && readOnly(c.r, reviewer))) {
                    continue;
                }
                reviewers++;
                if (reviewer.getStatus() == PullRequestParticipantStatus.APPROVED) {
                    approvals++;
                }
            }
            final long min = Numbers.toLong(c.value(Config.MERGE_POLICY_APPROVALS_MIN));
            // Example: a minimum of 2 with one approval fails and reports "1 approvals, at least 2
            // needed."
            if (approvals < min) {
                c.fail(at + approvals + " approvals, at least " + min + " needed.");
            }
            // This "all must approve" rule is separate from the minimum, and both can fail and be
            // reported for the same pull request.
            if (c.yes(Config.MERGE_POLICY_APPROVALS_ALL) && approvals < reviewers) {
                c.fail(at + "all " + reviewers + " reviewers must approve, " + approvals + " did.");
            }
        }
        if (c.yes(Config.MERGE_POLICY_DISAPPROVALS_ENABLED) && c.covers(Config.MERGE_POLICY_DISAPPROVALS_ON, branch)) {
            int needsWork = 0;
            for (PullRequestParticipant reviewer : c.pr.getReviewers()) {
                // Read-only reviewers are ignored only when that setting is on; otherwise every
                // needs-work verdict counts.
                if (reviewer.getStatus() == PullRequestParticipantStatus.NEEDS_WORK
                  && !(c.yes(Config.MERGE_POLICY_DISAPPROVALS_IGNORE_RO) && readOnly(c.r, reviewer))) {
                    needsWork++;
                }
            }
            final long min = Numbers.toLong(c.value(Config.MERGE_POLICY_DISAPPROVALS_MIN));
            // The count is compared with >=. Example: with a minimum of 1, a single needs-work
            // verdict blocks the merge.
            if (needsWork >= min) {
                c.fail(at + needsWork + " reviewers marked it as needing work.");
            }
        }
    }

    /**
     * A reviewer counts as read-only when they lack REPO_WRITE on this repository, whatever their
     * global role.
     */
    private boolean readOnly(final Repository r, final PullRequestParticipant reviewer) {
        return !permissionService.hasRepositoryPermission(reviewer.getUser(), r, Permission.REPO_WRITE);
    }

    /**
     * The old tip must stay on the new tip's first-parent line.
     */
    private void checkFoxtrot(final Check c, final RefChange rc, final String branch) {
        // A single setting decides whether the rule applies to pushes, to merges, or to both.
        // Config.allowsMerge or Config.allowsPush interprets it for the current type.
        final String when = c.value(Config.COMMIT_POLICY_NO_FOXTROTS_PUSH_OR_MERGE);
        final boolean applies = c.type == ControlFreakCommitType.MERGE_PUSH ? Config.allowsMerge(when) : Config.allowsPush(when);
        if (!applies || !c.covers(Config.COMMIT_POLICY_NO_FOXTROTS_ON, branch)) {
            return;
        }
        // This lists the new tip's first-parent chain, newest first, down to the commit just above
        // the old tip. Each line reads "commit parent1 parent2 ...". Example: old tip A and a
        // pushed B whose first parent is A give the last line "B A", which passes.
        final List<String> line = Strings.intoLines(git(c.r, "rev-list", "--first-parent", "--parents", rc.getFromHash() + ".." + rc.getToHash()));
        final String[] oldest = line.get(line.size() - 1).split(" ");
        // The oldest commit on the chain must have the old tip as its first parent. A merge that
        // puts the old tip second leaves another commit in that slot, and the check fails.
        if (oldest.length < 2 || !oldest[1].equals(rc.getFromHash())) {
            c.fail("[" + branch + "] foxtrot merge: the old tip " + shortId(rc.getFromHash()) + " is not on the first-parent line of the new tip " + shortId(rc.getToHash()) + ".");
        }
    }

    /**
     * Each commit's block opens with a NUL, BEGIN and bytes 2, 3 and 4, and closes with the same
     * bytes reversed, END and a NUL. Between them come header lines up to HEADERS-END and then the
     * raw message. With --name-only, git writes the changed paths after each block, and C.parse
     * reads this layout.
     */
    private static final String LOG_FORMAT = "--format=%x00BEGIN%x02%x03%x04commit %H%ntree %T%nparent %P%natime %at"
      + "%nauthor %an <%ae>%ncommitter %cn <%ce>%nHEADERS-END%n%B%x04%x03%x02END%x00";

    /**
     * Checks the commits the change brings to the ref (a branch, or "refs/tags/..."): those the
     * new tip reaches and none of the "not" revisions do.
     */
    private void checkCommits(final Check c, final RefChange rc, final String branch, final String... not) {
        // core.quotePath=false makes git print non-ASCII paths as they are, not octal-escaped, so
        // they match the blob keys and the glob rules. Example for an update: "log <format>
        // --name-only <to> --not <from>".
        final List<String> args = new ArrayList<>(Arrays.asList("-c", "core.quotePath=false", "log", LOG_FORMAT, "--name-only", rc.getToHash(), "--not"));
        args.addAll(Arrays.asList(not));
        final List<C> commits = C.parse(git(c.r, args.toArray(new String[0])));
        // With no new commits there is nothing to size, and the Jira rules do not run either.
        if (commits.isEmpty()) {
            return;
        }
        // Sizes for every path of every commit come from one git process, not one process per
        // file.
        final Map<String, Long> sizes = blobSizes(c.r, commits);
        for (C commit : commits) {
            // The path whitelist spares a commit only from the general rules. The Jira rules below
            // still see every commit.
            if (!sparedByPathWhitelist(c, branch, commit)) {
                checkGeneral(c, branch, commit, sizes);
            }
        }
        checkJiraRules(c, rc, branch, commits);
    }

    private static String shortId(final String commitId) {
        // Example: a 40-character id is cut to its first 10 characters, and a shorter one is kept
        // whole.
        return commitId.length() > 10 ? commitId.substring(0, 10) : commitId;
    }

    /**
     * The repository's pairs of branch regex and path regex: a commit on a matching branch whose
     * changed paths all match is spared the general rules.
     */
    private boolean sparedByPathWhitelist(final Check c, final String branch, final C commit) {
        // A commit with no changed paths is never spared, since there is no path for a path regex
        // to cover.
        if (commit.paths.isEmpty()) {
            return false;
        }
        // Each pair is a map whose "key" is a branch regex and whose "value" is a path regex, and
        // both must match in full. Example: key "release/.*" and value "docs/.*" spare a commit on
        // release/1.0 that touches only docs files. A commit that also touches src/x is not spared
        // by that pair.
        final List<Map<String, String>> pairs = Java2Json.parseToList(c.value(Config.BRANCH_PATH_WHITELIST_JSON));
        for (Map<String, String> pair : pairs) {
            if (Pattern.compile(pair.get("key")).matcher(branch).matches()) {
                boolean all = true;
                for (String path : commit.paths) {
                    // The path regex is compiled again for each path, and the loop keeps going
                    // after the first miss. Once all is false it stays false.
                    all = all && Pattern.compile(pair.get("value")).matcher(path).matches();
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sizes of the blobs each commit's paths have at that commit, keyed "commit:path"; deleted
     * paths and submodules have none.
     */
    private Map<String, Long> blobSizes(final Repository r, final List<C> commits) {
        final List<String> keys = new ArrayList<>();
        for (C commit : commits) {
            for (String path : commit.paths) {
                // "commit:path" is git's rev:path syntax, so cat-file resolves each key to the
                // object at that path in that commit.
                keys.add(commit.commitId + ":" + path);
            }
        }
        final Map<String, Long> sizes = new HashMap<>();
        if (keys.isEmpty()) {
            return sizes;
        }
        final GitScmCommandBuilder builder = gitBuilderFactory.builder(r).command("cat-file");
        // All keys go to git on standard input, one per line. One cat-file --batch-check process
        // answers them in the same order.
        builder.inputHandler(new MyStringInputHandler(String.join("\n", keys) + "\n"));
        final List<String> lines = Strings.intoLines(build(builder, Arrays.asList("--batch-check=%(objecttype) %(objectsize)"), new MyStringOutputHandler()).call());
        // Answers are matched to keys by position. Lines that are not "blob <size>", such as a
        // missing object for a deleted path or a commit object for a submodule, leave that key
        // without a size.
        for (int i = 0; i < keys.size() && i < lines.size(); i++) {
            final String[] toks = lines.get(i).split(" ");
            if (toks.length == 2 && "blob".equals(toks[0])) {
                sizes.put(keys.get(i), Long.parseLong(toks[1]));
            }
        }
        return sizes;
    }

    private void checkGeneral(final Check c, final String branch, final C commit, final Map<String, Long> sizes) {
        final String at = "[" + branch + "] commit " + shortId(commit.commitId) + ": ";
        if (c.yes(Config.AUTHOR_VALIDATE)) {
            checkKnownPerson(c, at, "author", commit.author);
        }
        if (c.yes(Config.COMMITTER_VALIDATE)) {
            checkKnownPerson(c, at, "committer", commit.committer);
        }
        // The committer's e-mail must equal the pushing user's address, ignoring case. With a null
        // user, this rule fails for every commit while it is enabled.
        if (c.yes(Config.COMMITTER_IS_CURRENT_USER)
          && (c.user == null || !c.user.getEmailAddress().equalsIgnoreCase(email(commit.committer)))) {
            c.fail(at + "the committer " + commit.committer + " is not the pushing user.");
        }
        // A null from Numbers.toLong means no limit is applied. The length is counted in Java
        // chars of the full message.
        final Long maxLength = Numbers.toLong(c.value(Config.COMMIT_MESSAGE_MAX_LENGTH));
        if (maxLength != null && commit.msg.length() > maxLength) {
            c.fail(at + "the message is " + commit.msg.length() + " characters long, more than the limit of " + maxLength + ".");
        }
        // A commit is empty when it has exactly one non-empty parent and that parent's tree equals
        // its own. Merge commits, and parent lists that hold an empty string, are never checked.
        if (commit.parents.size() == 1 && !commit.parents.contains("") && c.covers(Config.COMMIT_POLICY_NO_EMPTIES_ON, branch)
          && git(c.r, "rev-parse", commit.parents.iterator().next() + "^{tree}").equals(commit.treeId)) {
            c.fail(at + "empty commits are not allowed.");
        }
        final Long maxSize = Numbers.toLong(c.value(Config.COMMIT_POLICY_MAX_SIZE));
        final Long patternSize = Numbers.toLong(c.value(Config.COMMIT_POLICY_PATTERN_SIZE));
        for (String path : commit.paths) {
            final Long size = sizes.get(commit.commitId + ":" + path);
            // Paths with no blob size, namely deleted files and submodules, are not checked for
            // size or pattern.
            if (size == null) {
                continue;
            }
            // The LFS hint is added to the same report line only when that setting is on; it does
            // not change the outcome.
            if (c.yes(Config.COMMIT_POLICY_BLOCK_LARGE) && maxSize != null && size > maxSize) {
                c.fail(at + "file " + path + " is " + size + " bytes, larger than the limit of " + maxSize + " bytes."
                  + (c.yes(Config.COMMIT_POLICY_MENTION_LFS) ? " Consider storing it with Git LFS." : ""));
            }
            // When a pattern size is set, only files larger than it are tested against the
            // patterns. Example: with 1000 and "*.zip", a 500-byte zip passes and a 5000-byte zip
            // fails. Without a size, every matching file fails.
            if (c.yes(Config.COMMIT_POLICY_BLOCK_PATTERN_ENABLED) && (patternSize == null || size > patternSize)) {
                for (String glob : new CSVUtil(c.value(Config.COMMIT_POLICY_BLOCK_PATTERN))) {
                    final PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + glob);
                    // The glob is tried on both the whole path and the file name. "*.zip" does not
                    // cross directories, so "lib/a.zip" matches only through its name "a.zip".
                    // Each matching glob adds its own line.
                    if (m.matches(Paths.get(path)) || m.matches(Paths.get(path).getFileName())) {
                        c.fail(at + "file " + path + " matches the blocked pattern " + glob
                          + (patternSize != null ? " and is larger than " + patternSize + " bytes." : "."));
                    }
                }
            }
        }
    }

    /** "Name <email>" gives "email". */
    private static String email(final String person) {
        // Takes the text after the last '<' and drops the final character, which is assumed to be
        // '>'. Without a '<' the result is "".
        final int lt = person.lastIndexOf('<');
        return lt >= 0 ? person.substring(lt + 1, person.length() - 1).trim() : "";
    }

    /**
     * The e-mail, and unless validateEmailOnly the name, must belong to a known user.
     */
    private void checkKnownPerson(final Check c, final String at, final String role, final String person) {
        // Users are found by e-mail first. The name part, the text before the last '<' trimmed, is
        // only compared once a user is found.
        final ApplicationUser known = userService.findUserByEmail(email(person));
        final int lt = person.lastIndexOf('<');
        final String name = (lt >= 0 ? person.substring(0, lt) : person).trim();
        if (known == null) {
            c.fail(at + "the " + role + " e-mail of " + person + " belongs to no Bitbucket user.");
        } else if (!c.yes(Config.VALIDATE_EMAIL_ONLY) && !name.equalsIgnoreCase(known.getName()) && !name.equalsIgnoreCase(known.getDisplayName())) {
            c.fail(at + "the " + role + " name of " + person + " is not the name of Bitbucket user " + known.getName() + ".");
        }
    }

    /**
     * Jira keys and message rules, on branches covered by the bitmap or the branch regex.
     */
    private void checkJiraRules(final Check c, final RefChange rc, final String branch, final List<C> commits) {
        // A branch is covered by the bitmap setting or by a full match of the branch regex. The
        // regex counts only when its own switch is on.
        final boolean covered = c.covers(Config.COMMIT_POLICY_JIRAS_ON, branch)
          || (c.yes(Config.COMMIT_POLICY_JIRAS_ON_REGEX_ENABLED) && Pattern.compile(c.value(Config.COMMIT_POLICY_JIRAS_ON_REGEX)).matcher(branch).matches());
        if (!covered) {
            return;
        }
        final String ignoreMerges = c.value(Config.COMMIT_IGNORE_MERGES);
        final String ignoreText = c.value(Config.COMMIT_IGNORE_PATTERN_TEXT);
        final Map<String, Set<String>> idsToJiras = new LinkedHashMap<>();
        final Map<String, C> idsToCommits = new LinkedHashMap<>();
        for (C commit : commits) {
            // "yes" skips merge commits and "merges_only" skips every non-merge, so that only
            // merges are checked. Any other value checks all commits.
            if (("yes".equals(ignoreMerges) && commit.isMergeCommit()) || ("merges_only".equals(ignoreMerges) && !commit.isMergeCommit())) {
                continue;
            }
            // The ignore text is matched as a prefix or as a substring, depending on the setting.
            // An empty text turns this skip off.
            if (c.yes(Config.COMMIT_IGNORE_PATTERN) && !"".equals(ignoreText)
              && (c.yes(Config.COMMIT_IGNORE_PATTERN_IS_PREFIX) ? commit.msg.startsWith(ignoreText) : commit.msg.contains(ignoreText))) {
                continue;
            }
            // A commit is skipped when every path it changes is a submodule path declared in that
            // commit's .gitmodules.
            if (c.yes(Config.COMMIT_IGNORE_SUBMODULES) && !commit.paths.isEmpty() && submodulePaths(c.r, commit).containsAll(commit.paths)) {
                continue;
            }
            // Linked maps keep git log order, so the report lines follow the order of the commits.
            idsToJiras.put(commit.commitId, jiraKeys(c, commit.msg));
            idsToCommits.put(commit.commitId, commit);
        }
        // Rebase handling needs a default branch or a pull request to compare against.
        // skipRebasedCommits edits both maps, and the cherry-pick test then removes entries from
        // idsToJiras only. Leftover entries in idsToCommits are never read, because the loops
        // below walk idsToJiras.
        if (c.yes(Config.COMMIT_IGNORE_REBASES) && (c.bmu.defaultBranch != null || c.pr != null)) {
            final RebaseHelper rh = new RebaseHelper(storageService, gitBuilderFactory, i18nService, commitService,
              c.yes(Config.JIRAS_IN_BRACKETS), c.r, "refs/heads/" + c.bmu.defaultBranch, rc.getToHash(), c.pr);
            rh.skipRebasedCommits(idsToJiras, idsToCommits);
            idsToJiras.keySet().removeIf(id -> rh.ignoreBecauseCherryPicked(idsToCommits.get(id), c.value(Config.COMMIT_POLICY_JIRAS_ON), c.bmu));
        }
        final String regex = c.value(Config.COMMIT_MESSAGE_REGEX);
        final String miss = c.value(Config.COMMIT_MESSAGE_REGEX_MISS);
        for (Map.Entry<String, Set<String>> entry : idsToJiras.entrySet()) {
            final String at = "[" + branch + "] commit " + shortId(entry.getKey()) + ": ";
            if (c.yes(Config.COMMIT_MUST_REF_JIRA) && entry.getValue().isEmpty()) {
                c.fail(at + "the message must reference a Jira issue key"
                  + (c.yes(Config.JIRAS_IN_BRACKETS) ? " in brackets, e.g. [ABC-123]" : "")
                  + (c.yes(Config.JIRAS_IN_FIRST_LINE) ? " on its first line." : "."));
            }
            // find() accepts a match anywhere in the full message, not just a whole-message match.
            // The optional miss text is appended to explain the rule.
            if (c.yes(Config.COMMIT_MUST_MATCH_REGEX) && !Pattern.compile(regex).matcher(idsToCommits.get(entry.getKey()).msg).find()) {
                c.fail(at + "the message does not match the regex " + regex + ("".equals(miss) ? "" : " - " + miss));
            }
        }
        checkJiraIssues(c, branch, idsToJiras, idsToCommits);
    }

    /**
     * The number in parentheses is read from the error message and used to build the link where
     * Jira access can be authorized.
     */
    private static final Pattern MISSING_CREDENTIALS = Pattern.compile("Missing Jira credentials \\((\\d+)\\)");

    /**
     * A new JiraUtil is made on each call, with impersonation settings taken from the current
     * effective values.
     */
    private JiraUtil jira(final Check c) {
        return new JiraUtil(c.user, userService, securityService, c.value(Config.JIRA_IMPERSONATOR), c.value(Config.JIRA_IMPERSONATOR_WHEN), c.p);
    }

    /**
     * Asks Jira through the link; a failure is reported, with the link to authorize at when
     * credentials are missing, and gives null.
     */
    private static Map query(final Check c, final JiraUtil jira, final Set<String> keys, final String jql) {
        // Any RuntimeException becomes a report line plus a null result. Callers must treat null
        // as "could not tell" and stop. String.valueOf keeps a null message from throwing here.
        try {
            return jira.query(keys, jql);
        } catch (RuntimeException e) {
            final Matcher m = MISSING_CREDENTIALS.matcher(String.valueOf(e.getMessage()));
            c.fail("Jira: " + e.getMessage() + (m.find() ? " - authorize Bitbucket at " + jira.getDanceUrl(Integer.parseInt(m.group(1))) : ""));
            return null;
        }
    }

    /**
     * The referenced issues must exist, not have a blacklisted status, be assigned to the
     * commit's author and match the extra JQL, as each rule is enabled.
     */
    private void checkJiraIssues(final Check c, final String branch, final Map<String, Set<String>> idsToJiras, final Map<String, C> idsToCommits) {
        final boolean exist = c.yes(Config.JIRAS_EXIST);
        final boolean status = c.yes(Config.JIRAS_HAVE_VALID_STATUS);
        final boolean author = c.yes(Config.JIRAS_MATCH_AUTHOR);
        final boolean jql = c.yes(Config.JIRAS_MATCH_JQL);
        // The TreeSet removes duplicate keys across commits, so one query asks for each key only
        // once.
        final Set<String> keys = new TreeSet<>();
        for (Set<String> commitKeys : idsToJiras.values()) {
            keys.addAll(commitKeys);
        }
        // With no keys, or with no issue rule enabled, Jira is not contacted at all.
        if (keys.isEmpty() || !(exist || status || author || jql)) {
            return;
        }
        final JiraUtil jira = jira(c);
        // Without a Jira link, every issue rule is skipped without a report line.
        if (!jira.hasJiraLink()) {
            return;
        }
        final Map found = query(c, jira, keys, null);
        // The JQL query runs only when the first query worked. If either query failed, query has
        // already reported it and nothing more is checked.
        final Map matching = found != null && jql ? query(c, jira, keys, c.value(Config.JIRAS_JQL)) : null;
        if (found == null || (jql && matching == null)) {
            return;
        }
        // statuses maps each found key to its status, and valid keeps only keys whose status is
        // not blacklisted. Blacklist entries are upper-cased so that they compare with a fixed
        // case.
        final Map<String, String> statuses = JiraUtil.extractJiraKeys(found);
        final Set<String> blacklist = new HashSet<>();
        for (String s : new CSVUtil(c.value(Config.JIRAS_STATUS_BLACKLIST))) {
            blacklist.add(s.toUpperCase(Locale.ENGLISH));
        }
        final Map<String, String> valid = JiraUtil.extractJiraKeys(found, blacklist);
        final Map<String, String> assignees = jira.extractJiraKeyToAssignee(found);
        // With the JQL rule off, matched is simply statuses, so the JQL test below can never fail
        // for a key that exists.
        final Map<String, String> matched = jql ? JiraUtil.extractJiraKeys(matching) : statuses;
        for (Map.Entry<String, Set<String>> entry : idsToJiras.entrySet()) {
            final String at = "[" + branch + "] commit " + shortId(entry.getKey()) + ": ";
            final String authorEmail = email(idsToCommits.get(entry.getKey()).author);
            for (String key : entry.getValue()) {
                // An unknown key is reported only when the exist rule is on. In every case, the
                // other rules skip that key.
                if (!statuses.containsKey(key)) {
                    if (exist) {
                        c.fail(at + "Jira issue " + key + " does not exist.");
                    }
                    continue;
                }
                if (status && !valid.containsKey(key)) {
                    c.fail(at + "Jira issue " + key + " has status " + statuses.get(key) + ".");
                }
                // The assignee value is compared with the author's e-mail, ignoring case.
                if (author && !assignees.get(key).equalsIgnoreCase(authorEmail)) {
                    c.fail(at + "Jira issue " + key + " is assigned to " + assignees.get(key) + ", not to the author " + authorEmail + ".");
                }
                if (!matched.containsKey(key)) {
                    c.fail(at + "Jira issue " + key + " does not match the JQL: " + c.value(Config.JIRAS_JQL));
                }
            }
        }
        // Connection details are added to the report once the checks ran, whether or not any rule
        // failed.
        c.pw.println(jira.getJiraConnectionInfo());
    }

    /**
     * Keys of the message (or its first line) that count: never a blacklisted project's, and
     * only a whitelisted project's when a whitelist is set.
     */
    private static Set<String> jiraKeys(final Check c, final String msg) {
        final List<String> lines = Strings.intoLines(msg);
        // When limited to the first line and the message has lines, only the first line is
        // searched for keys.
        final String text = c.yes(Config.JIRAS_IN_FIRST_LINE) && !lines.isEmpty() ? lines.get(0) : msg;
        final Set<String> keys = c.yes(Config.JIRAS_IN_BRACKETS) ? JiraUtil.extractJiraIdsInBrackets(text) : JiraUtil.extractJiraIds(text);
        final Set<String> blacklist = projectList(c.value(Config.JIRAS_PROJECT_BLACKLIST));
        final Set<String> whitelist = projectList(c.value(Config.JIRAS_PROJECT_WHITELIST));
        keys.removeIf(key -> {
            // The project is the text before the first '-'. Example: "ABC-123" gives "ABC". A
            // blacklisted project always drops the key; a non-empty whitelist drops every project
            // not in it.
            final String project = key.substring(0, key.indexOf('-'));
            return blacklist.contains(project) || (!whitelist.isEmpty() && !whitelist.contains(project));
        });
        return keys;
    }

    private static Set<String> projectList(final String value) {
        final Set<String> set = new HashSet<>();
        // Splits on commas and whitespace, drops empty pieces such as the one a leading space
        // creates, and upper-cases the rest. Example: " abc, DEF\nghi" gives ABC, DEF and GHI.
        for (String project : value.split("[,\\s]+")) {
            if (!"".equals(project)) {
                set.add(project.toUpperCase(Locale.ENGLISH));
            }
        }
        return set;
    }

    private Set<String> submodulePaths(final Repository r, final C commit) {
        final GitScmCommandBuilder builder = gitBuilderFactory.builder(r).command("show");
        // git show of "<commit>:.gitmodules" fails when the file does not exist. The empty onError
        // stops that failure from ending the check, and the parser gets whatever output there was.
        builder.exitHandler(new GitCommandExitHandler(i18nService, r) {
            @Override
            public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
                // no .gitmodules at this commit
            }
        });
        return SubmoduleConfigParser.paths(build(builder, Arrays.asList(commit.commitId + ":.gitmodules"), new MyStringOutputHandler()).call());
    }

    /**
     * Names in the whitelist (comma or newline separated) are spared every naming rule.
     */
    private void checkNewBranchName(final Check c, final String branch) {
        // Entries are split on commas and whitespace. An exact match returns before any naming
        // rule, including the admin-only rule.
        for (String allowed : c.value(Config.BRANCH_CREATES_WHITELIST).split("[,\\s]+")) {
            if (allowed.equals(branch)) {
                return;
            }
        }
        if (c.yes(Config.BRANCH_CREATES_BLOCK_NON_ADMINS) && !c.may(Permission.REPO_ADMIN)) {
            c.fail("[" + branch + "] only repository admins may create branches.");
        }
        if (c.yes(Config.BRANCH_CREATES_BLOCK_CASE_INSENSITIVES)) {
            // Each existing name that differs only in case adds its own report line.
            for (String existing : caseTwins(c.r, "refs/heads/", branch)) {
                c.fail("[" + branch + "] branch '" + existing + "' already exists with the same name in another case.");
            }
        }
        if (c.yes(Config.BRANCH_CREATES_MATCH_MODEL) && !c.bmu.newBranchComplies(branch)) {
            c.fail("[" + branch + "] new branches must match the branch model: " + c.bmu.asString());
        }
        if (c.yes(Config.BRANCH_CREATES_MATCH_REGEX) && !Pattern.compile(c.value(Config.BRANCH_CREATES_REGEX)).matcher(branch).matches()) {
            c.fail("[" + branch + "] new branch names must match the regex: " + c.value(Config.BRANCH_CREATES_REGEX));
        }
        if (c.yes(Config.BRANCH_CREATES_MATCH_JIRA)) {
            final String except = c.value(Config.BRANCH_CREATES_MATCH_JIRA_EXCEPT_RELEASE);
            // "yes" spares release branches, "hot_only" spares hotfix branches, and
            // "hot_and_release" spares both. Other values spare nothing.
            final boolean spared = (("yes".equals(except) || "hot_and_release".equals(except)) && c.bmu.isReleaseBranch(branch))
              || (("hot_only".equals(except) || "hot_and_release".equals(except)) && c.bmu.isHotFixBranch(branch));
            if (!spared && !JiraUtil.containsJiraId(branch)) {
                c.fail("[" + branch + "] new branch names must contain a Jira issue key.");
            } else if (!spared && c.yes(Config.BRANCH_CREATES_MATCH_JIRA_DEEP)) {
                final JiraUtil jira = jira(c);
                final Map found = jira.hasJiraLink() ? query(c, jira, JiraUtil.extractJiraIds(branch), null) : null;
                if (found != null && JiraUtil.extractJiraKeys(found).isEmpty()) {
                    c.fail("[" + branch + "] the Jira issue key of the branch name does not exist.");
                }
            }
        }
    }

    private void checkTag(final Check c, final RefChange rc, final String tag) {
        final String ref = "refs/tags/" + tag;
        // Tags are tested by full ref name, and this check covers adds, moves and deletes alike.
        if (c.type != ControlFreakCommitType.MERGE_PUSH && c.covers(Config.PUSH_POLICY_PRS_ONLY_ON, ref)) {
            c.fail("[" + ref + "] changes to this tag must go through pull requests.");
        }
        // Both delete rules are checked and can each fail. The method then returns, since a
        // deleted tag brings no object or commits to inspect.
        if (rc.getType() == RefChangeType.DELETE) {
            if (c.covers(Config.PUSH_POLICY_NO_DELETES_ON, ref)) {
                c.fail("[" + ref + "] deleting this tag is not allowed.");
            }
            // The who-may-delete rule is only checked when deleting tags is allowed at all, so at
            // most one of these two lines is reported.
            if (!c.yes(Config.TAG_DELETES_ALLOWED)) {
                c.fail("[" + ref + "] deleting tags is not allowed.");
            } else if (!mayChangeTags(c, Config.TAG_DELETES_WHO)) {
                c.fail("[" + ref + "] you may not delete tags (" + c.value(Config.TAG_DELETES_WHO) + " only).");
            }
            return;
        }
        // Moving an existing tag is checked only against who may edit tags. The else branch
        // handles newly created tags.
        if (rc.getType() == RefChangeType.UPDATE) {
            if (!mayChangeTags(c, Config.TAG_EDITS_WHO)) {
                c.fail("[" + ref + "] you may not move tags (" + c.value(Config.TAG_EDITS_WHO) + ").");
            }
        } else {
            if (!c.yes(Config.TAG_CREATES_ALLOWED)) {
                c.fail("[" + ref + "] creating tags is not allowed.");
            } else if (!mayChangeTags(c, Config.TAG_CREATES_WHO)) {
                c.fail("[" + ref + "] you may not create tags (" + c.value(Config.TAG_CREATES_WHO) + " only).");
            }
            // The regex has to match the whole short tag name, without the "refs/tags/" prefix.
            if (c.yes(Config.TAG_CREATES_MATCH_REGEX) && !Pattern.compile(c.value(Config.TAG_REGEX)).matcher(tag).matches()) {
                c.fail("[" + ref + "] new tag names must match the regex: " + c.value(Config.TAG_REGEX));
            }
            if (c.yes(Config.TAG_CREATES_BLOCK_CASE_INSENSITIVES)) {
                for (String existing : caseTwins(c.r, "refs/tags/", tag)) {
                    c.fail("[" + ref + "] tag '" + existing + "' already exists with the same name in another case.");
                }
            }
        }
        // An annotated tag is a tag object; a lightweight tag points straight at its target.
        final String objectType = git(c.r, "cat-file", "-t", rc.getToHash());
        // cat-file -t gives "tag" only for a tag object, which is what makes the tag annotated.
        final boolean annotated = "tag".equals(objectType);
        // "lightweight" and "annotated" each forbid the other kind. Any other value allows both
        // kinds.
        final String tagTypes = c.value(Config.TAG_TYPES);
        if (annotated && "lightweight".equals(tagTypes)) {
            c.fail("[" + ref + "] only lightweight tags are allowed.");
        } else if (!annotated && "annotated".equals(tagTypes)) {
            c.fail("[" + ref + "] only annotated tags are allowed.");
        }
        // For an annotated tag, the tag object's "type" header names what it points at; a
        // lightweight tag points straight at the object whose type was already read. Example: an
        // annotated tag on a tree gives "tree".
        final String target = annotated ? TagParser.parse(git(c.r, "cat-file", "tag", rc.getToHash())).get("type") : objectType;
        if (!"commit".equals(target) && !c.yes(Config.TAG_ALLOW_NON_COMMIT)) {
            c.fail("[" + ref + "] tags must point at commits, not at a " + target + ".");
        }
        // Only tags on commits get commit checks. Commits already reachable from any branch or tag
        // are excluded, so only history new to the repository is checked.
        if ("commit".equals(target)) {
            checkCommits(c, rc, ref, "--branches", "--tags");
        }
    }

    /**
     * Existing refs under the prefix whose names differ from the name only in case.
     */
    private List<String> caseTwins(final Repository r, final String prefix, final String name) {
        // Example: pushing "Feature" while "feature" exists lists "feature". The exact-equality
        // test keeps the ref from matching itself.
        final List<String> twins = new ArrayList<>();
        for (String existing : Strings.intoLines(git(r, "for-each-ref", "--format=%(refname:short)", prefix))) {
            if (!existing.equals(name) && existing.equalsIgnoreCase(name)) {
                twins.add(existing);
            }
        }
        return twins;
    }

    private boolean mayChangeTags(final Check c, final String whoKey) {
        final String who = c.value(whoKey);
        // "disabled" denies everyone and "admins" requires REPO_ADMIN. Any other value requires
        // REPO_WRITE, and a null user is always denied.
        if ("disabled".equals(who)) {
            return false;
        }
        return c.may("admins".equals(who) ? Permission.REPO_ADMIN : Permission.REPO_WRITE);
    }

    /** Runs git in the repository; a failure throws. */
    private String git(final Repository r, final String... args) {
        final List<String> list = new ArrayList<>(Arrays.asList(args));
        // The first element becomes the builder's command and the rest follow in order as
        // arguments. A git failure is left to the builder's default exit handling.
        final GitScmCommandBuilder builder = gitBuilderFactory.builder(r).command(list.remove(0));
        final String out = build(builder, list, new MyStringOutputHandler()).call();
        // Null output is turned into "", so callers can compare or split the result without a null
        // check.
        return out != null ? out : "";
    }

    private boolean isAncestor(final Repository r, final String ancestor, final String descendant) {
        // A one-element array lets the anonymous handler record the exit code, because a captured
        // local variable must be effectively final.
        final int[] exit = new int[1];
        final GitScmCommandBuilder builder = gitBuilderFactory.builder(r).command("merge-base");
        builder.exitHandler(new GitCommandExitHandler(i18nService, r) {
            @Override
            public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
                exit[0] = exitCode;
            }
        });
        // merge-base --is-ancestor exits 0 when the first commit is in the second's history and
        // non-zero otherwise. onError records that code instead of throwing. Example: a forced
        // push from A to B, where A is not in B's history, gives a non-zero code and so false.
        build(builder, Arrays.asList("--is-ancestor", ancestor, descendant), new SingleLineOutputHandler()).call();
        return exit[0] == 0;
    }
}
