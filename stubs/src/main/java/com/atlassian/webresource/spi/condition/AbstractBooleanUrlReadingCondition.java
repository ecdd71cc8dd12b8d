// Stand-in for the host's API.
package com.atlassian.webresource.spi.condition;

import com.atlassian.plugin.web.Condition;

import java.util.Map;

/**
 * Base of a web resource condition whose result is a plain yes or no. The host reads the result
 * under queryKey() when it serves the resource; the stand-in host asks the condition directly.
 */
public abstract class AbstractBooleanUrlReadingCondition implements Condition {

    protected abstract boolean isConditionTrue();

    /**
     * The name of the URL query parameter that carries the result.
     */
    protected abstract String queryKey();

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        return isConditionTrue();
    }
}
