// Stand-in host: one loaded plug-in, read from its atlassian-plugin.xml, with the objects its modules made.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class Plugin implements com.atlassian.plugin.Plugin {
    public final String key;
    public final Element descriptor;
    public final Map<Class<?>, Object> components = new LinkedHashMap<>();
    public final List<WebFragment> webItems = new ArrayList<>();
    public final List<WebFragment> webResources = new ArrayList<>();
    public final Properties i18n = new Properties();
    public Ao ao;

    Plugin(String key, Element descriptor) {
        this.key = key;
        this.descriptor = descriptor;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** A web item or web resource with its condition and context provider. */
    public static class WebFragment {
        public final String key;
        public final String label;
        public final String link;
        public final List<com.atlassian.plugin.web.Condition> conditions = new ArrayList<>();
        public com.atlassian.plugin.web.ContextProvider contextProvider;

        WebFragment(String key, String label, String link) {
            this.key = key;
            this.label = label;
            this.link = link;
        }
    }
}
