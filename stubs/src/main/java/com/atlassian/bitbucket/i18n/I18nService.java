// Stand-in for the host's API: translations.
package com.atlassian.bitbucket.i18n;

public interface I18nService {
}
