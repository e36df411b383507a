// Stand-in for the host's API: translations.
package com.atlassian.bitbucket.i18n;

public interface I18nService {
    String getMessage(String key, Object... args);
}
