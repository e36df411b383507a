// Stand-in for the host's API: the plugin's licence.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
