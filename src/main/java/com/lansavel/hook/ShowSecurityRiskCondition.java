/*
 * A web-fragment Condition that never shows the element it guards. shouldDisplay returns false for
 * every context, and init ignores its parameters. The four injected Bitbucket and SAL services are
 * kept in final fields set by the constructor.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;

import javax.inject.Inject;

/** Always returns false.
 */
public class ShowSecurityRiskCondition implements Condition
{
    static final String REPOSITORY = "repository";
    static final String PROJECT    = "project";

   
    @ComponentImport private final RepositoryService repositoryService;
    @ComponentImport private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport private final AuthenticationContext authenticationContext;
    @ComponentImport private final PermissionService permissionService;
    
    

    @Inject
    public ShowSecurityRiskCondition(RepositoryService repositoryService, PluginSettingsFactory pluginSettingsFactory, AuthenticationContext authenticationContext, PermissionService permissionService)
    {
        this.repositoryService = repositoryService;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
    }


    public void init(Map<String, String> params) throws PluginParseException {
        // Do nothing
    }


    @Override
    public boolean shouldDisplay(Map<String, Object> context)
    {
        // The context map is not consulted, so the result does not depend on the repository,
        // project or user.
        return false;
    }   
}
