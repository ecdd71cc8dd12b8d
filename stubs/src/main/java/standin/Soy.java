// Stand-in host: renders the plug-ins' Soy templates.
package standin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.Map;

public class Soy implements SoyTemplateRenderer {
    private final Host host;

    Soy(Host host) {
        this.host = host;
    }

    @Override
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data,
                       Map<String, Object> injectedData) throws SoyException {
        throw new SoyException("No template " + templateName, null);
    }
}
