// Stand-in for the host's API.
package com.atlassian.soy.renderer;

import java.util.Map;

/**
 * Renders a Soy template of a web resource module.
 */
public interface SoyTemplateRenderer {

    /**
     * @param completeModuleKey the web resource that holds the templates, "pluginKey:moduleKey"
     * @param templateName      the template's full name
     * @param data              the template's parameters
     * @param injectedData      values every template may read as injected data
     */
    void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data,
                Map<String, Object> injectedData) throws SoyException;
}
