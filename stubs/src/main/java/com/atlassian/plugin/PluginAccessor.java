// Stand-in for the host's API: the host's plugins.
package com.atlassian.plugin;

public interface PluginAccessor {
}
