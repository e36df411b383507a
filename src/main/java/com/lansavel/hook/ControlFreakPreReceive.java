/*
 * A pre-receive repository hook that passes pushes, rebases, pull-request merges, file edits and
 * branch and tag changes to a ControlFreakHook. That hook is built from the same injected
 * services. preUpdate classifies the request, lets processReceive write its messages into a string
 * buffer, and uses the result to decide. On failure it returns the veto built from that buffer;
 * otherwise it copies the buffer's text to the SCM output, when there is one, and accepts. Dry-run
 * merges and any other request kind are accepted without checks.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.branch.model.BranchModelService;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.content.FileEditHookRequest;
import com.atlassian.bitbucket.event.branch.BranchHookRequest;
import com.atlassian.bitbucket.event.tag.TagHookRequest;
import com.atlassian.bitbucket.hook.ScmHookDetails;
import com.atlassian.bitbucket.hook.repository.MergeHookRequest;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHook;
import com.atlassian.bitbucket.hook.repository.PreRepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.PullRequestMergeHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookResult;
import com.atlassian.bitbucket.hook.repository.SimpleRepositoryHookRequest;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.scm.git.hook.GitRebaseHookRequest;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Adds a global hook for vetoing commit push and PR-merges
 */
public class ControlFreakPreReceive implements PreRepositoryHook {

	@ComponentImport
	private final PluginSettingsFactory pluginSettingsFactory;
	@ComponentImport
	private final ApplicationPropertiesService applicationPropertiesService;
	@ComponentImport
	private final AuthenticationContext authenticationContext;
	@ComponentImport
	private final BranchModelService branchModelService;
	@ComponentImport
	private final UserService userService;
	@ComponentImport
	private final PermissionService permissionService;
	@ComponentImport
	private final RepositoryService repositoryService;
	@ComponentImport
	private final CommitService commitService;
	@ComponentImport
	private final SecurityService securityService;
	@ComponentImport
	private final GitCommandBuilderFactory gitBuilderFactory;
	@ComponentImport
	private final StorageService storageService;
	@ComponentImport
	private final RefService refService;
	@ComponentImport
	private final I18nService i18nService;

	/**
	 * Built once in the constructor and reused for every request this instance handles.
	 */
	private final ControlFreakHook controlFreakHook;

	@Inject
	public ControlFreakPreReceive(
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

		this.controlFreakHook = new ControlFreakHook(
		  pluginSettingsFactory,
		  applicationPropertiesService,
		  authenticationContext,
		  branchModelService,
		  userService,
		  permissionService,
		  repositoryService,
		  commitService,
		  securityService,
		  gitBuilderFactory,
		  storageService,
		  refService,
		  i18nService
		);
	}

	@Nonnull
	@Override
	public RepositoryHookResult preUpdate(@Nonnull final PreRepositoryHookContext context,
	                                      @Nonnull final RepositoryHookRequest req) {
		final StringWriter sw = new StringWriter(1000);
		final PrintWriter pw = new PrintWriter(sw);
		// A rebase request is handled as a push.
		final boolean isPush = (req instanceof SimpleRepositoryHookRequest) || (req instanceof GitRebaseHookRequest);
		final boolean isPr = (req instanceof MergeHookRequest);
		PullRequest pr = null;
		// Only pull-request merges carry a PullRequest; other merge requests pass null.
		if (isPr && (req instanceof PullRequestMergeHookRequest)) {
			pr = ((PullRequestMergeHookRequest) req).getPullRequest();
		}
		// Dry-run merges fall through to the unconditional accept at the end.
		if ((isPr && !req.isDryRun())                         // process merges
		  || isPush                                           // process pushes
		  || req instanceof FileEditHookRequest               // file edits
		  || req instanceof BranchHookRequest                 // branch changes
		  || req instanceof TagHookRequest                    // tag changes
		) {
			// Order matters: push is tested first and merge second, so file edits and branch
			// changes end up as OTHER and only tag requests get TAG_THRU_UI.
			final ControlFreakHook.ControlFreakCommitType type;
			if (isPush) {
				type = ControlFreakHook.ControlFreakCommitType.PUSH;
			} else if (isPr) {
				type = ControlFreakHook.ControlFreakCommitType.MERGE_PUSH;
			} else if (req instanceof TagHookRequest) {
				type = ControlFreakHook.ControlFreakCommitType.TAG_THRU_UI;
			} else {
				type = ControlFreakHook.ControlFreakCommitType.OTHER;
			}
			final Optional<ScmHookDetails> shd = req.getScmHookDetails();
			final Repository r = req.getRepository();
			final boolean success = controlFreakHook.processReceive(
			  r,
			  req.getRefChanges(),
			  pw,
			  type,
			  pr // may be null
			);
			// Flushing first makes sure everything processReceive printed has reached the
			// StringWriter before it is read.
			pw.flush();
			sw.flush();
			final String s = sw.toString();
			if (!success) {
				// Pushes and rebases get the PUSH veto; merges, file edits, branch changes and tag
				// changes get EDIT. The global plugin settings are passed along.
				return ControlFreakHook.veto(
				  pw,
				  sw,
				  isPush ? ControlFreakHook.VetoType.PUSH : ControlFreakHook.VetoType.EDIT,
				  false,
				  r,
				  pluginSettingsFactory.createGlobalSettings());
			}
			// When there are no SCM hook details, the collected messages are discarded and the
			// request is still accepted.
			if (shd.isPresent()) {
				final PrintWriter out = shd.get().out();
				out.write(s);
				out.flush();
			}
		}
		return RepositoryHookResult.accepted();
	}

	public void onEnd(@Nonnull final PreRepositoryHookContext context,
	                  @Nonnull final RepositoryHookRequest request,
	                  @Nonnull final RepositoryHookResult result) {
	}

}
