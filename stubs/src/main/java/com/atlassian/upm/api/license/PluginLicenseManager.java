// Stand-in for the host's API: the plugin's licence, if any.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
