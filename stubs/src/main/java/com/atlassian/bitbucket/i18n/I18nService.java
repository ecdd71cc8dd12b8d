// Stand-in for the host's API.
package com.atlassian.bitbucket.i18n;

import javax.annotation.Nonnull;

public interface I18nService {

    /**
     * The text for the key in the current locale, with the arguments filled in.
     */
    @Nonnull
    String getMessage(@Nonnull String key, @Nonnull Object... arguments);
}
