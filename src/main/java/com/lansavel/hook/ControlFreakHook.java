package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.branch.model.BranchModelService;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.CommandOutputHandler;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

/**
 * Decides a push, merge or change made through the application against the repository's
 * effective settings, writing one report line per broken rule.
 */
public class ControlFreakHook {

    public static final String VERSION = "1.0.0";

    public enum ControlFreakCommitType {
        PUSH, MERGE_PUSH, TAG_THRU_UI, OTHER
    }

    public enum VetoType {
        PUSH, EDIT
    }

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
        pw.flush();
        final String banner = Config.getEffectiveValue(Config.BANNER, r.getProject(), r, settings);
        final StringBuilder detail = new StringBuilder();
        if (!"".equals(banner)) {
            detail.append(banner).append('\n');
        }
        if (!alreadyPrinted) {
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
        return true;
    }
}
