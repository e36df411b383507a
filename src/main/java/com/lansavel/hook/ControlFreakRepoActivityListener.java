/*
 * An event listener that, whenever a repository is created or its refs change, caches the
 * repository and probes it with SUPER_FORCE through ControlFreakRepoActivityServlet. The probe
 * runs inside an escalated security context that grants licensed-user and repository-read
 * permissions. Both events take the same path through recordActivity.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.event.repository.RepositoryCreatedEvent;
import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

@ExportAsService(ControlFreakRepoActivityListener.class)
@Named(value = "ControlFreakRepoActivityListener")
public class ControlFreakRepoActivityListener {

	@ComponentImport
	private final RepositoryService      repositoryService;
	private final SecurityService        securityService;
	@ComponentImport
	private final GitScm                 gitScm;
	@ComponentImport
	private final PluginSettingsFactory pluginSettingsFactory;
	@ComponentImport
	private final I18nService           i18nService;

	@Inject
	public ControlFreakRepoActivityListener(
	  final RepositoryService repositoryService,
	  final SecurityService securityService,
	  final GitScm gitScm,
	  final PluginSettingsFactory pluginSettingsFactory,
	  final I18nService i18nService
	) {
		this.repositoryService = repositoryService;
		this.securityService = securityService;
		this.gitScm = gitScm;
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.i18nService = i18nService;
	}

	@EventListener
	public void onRepositoryCreated(final RepositoryCreatedEvent event) {
		final Repository r = event.getRepository();
		recordActivity(r);
	}

	@EventListener
	public void onRefsChanged(final RepositoryRefsChangedEvent event) {
		final Repository r = event.getRepository();
		recordActivity(r);
	}

	/**
	 * The repository is cached before the probe runs. Only its id is passed to probeRepo.
	 */
	private void recordActivity(final Repository r) {
		RepositoryUtil.cacheRepository(r);
		final Set<Permission> perms = new HashSet<>();
		perms.add(Permission.LICENSED_USER);
		perms.add(Permission.REPO_READ);
		// The label names the listener as the reason for the permission escalation.
		final EscalatedSecurityContext ctx = securityService.withPermissions(
		  perms,
		  "ControlFreakRepoActivityListener"
		);
		final Operation<Boolean, RuntimeException> op = new Operation<Boolean, RuntimeException>() {
			@Override
			public Boolean perform() throws RuntimeException {
				ControlFreakRepoActivityServlet.probeRepo(
				  r.getId(),
				  repositoryService,
				  gitScm,
				  i18nService,
				  pluginSettingsFactory,
				  ControlFreakRepoActivityServlet.ProbeType.SUPER_FORCE
				);
				// The Boolean result is not used; call() returns it and it is discarded.
				return true;
			}
		};
		// Runs the probe synchronously, so the event handler returns only after probing ends.
		ctx.call(op);
	}
}
