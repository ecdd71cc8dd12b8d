// Stand-in for the host's API.
package com.atlassian.bitbucket.markup;

import javax.annotation.Nonnull;

public interface MarkupService {

    /**
     * Renders markdown to HTML.
     */
    @Nonnull
    String render(@Nonnull String markup, @Nonnull RenderContext context);
}
