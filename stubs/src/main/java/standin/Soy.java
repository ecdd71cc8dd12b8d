// Stand-in host: renders the plug-ins' Soy templates, and its own, with Closure Templates.
package standin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class Soy implements SoyTemplateRenderer {
    /** The host's own templates, which no plug-in declares. */
    private static final Map<String, List<String>> HOST_MODULES = Map.of(
            "com.atlassian.bitbucket.server.bitbucket-web:server-soy-templates", List.of("/standin/commits.soy"));
    private static final Pattern GETTER = Pattern.compile("(get|is)([A-Z].*)");

    private final Host host;
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();
    /** Turns the data into maps, lists, strings, numbers and booleans, by getters and JAXB annotations. */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JaxbAnnotationModule())
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setPropertyNamingStrategy(new PropertyNamingStrategy() {
                /** A record component named like a getter (getId, isDefault) is the property id, default. */
                @Override
                public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String name) {
                    Matcher getter = GETTER.matcher(name);
                    return getter.matches() ? Character.toLowerCase(getter.group(2).charAt(0)) + getter.group(2).substring(1) : name;
                }
            });

    Soy(Host host) {
        this.host = host;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data,
                       Map<String, Object> injectedData) throws SoyException {
        try {
            // Each module key is compiled once and cached; a compile that throws caches nothing,
            // so the next render tries again.
            compiled.computeIfAbsent(completeModuleKey, this::compile)
                    .newRenderer(templateName)
                    .setData(mapper.convertValue(data, Map.class))
                    .setIjData(mapper.convertValue(injectedData, Map.class))
                    .renderHtml(appendable);
        } catch (SoyException e) {
            // A SoyException from compile passes unchanged; other runtime failures are wrapped
            // with the template and module named.
            throw e;
        } catch (RuntimeException e) {
            throw new SoyException("Cannot render " + templateName + " of " + completeModuleKey + ": " + e.getMessage(), e);
        }
    }

    /** Compiles every .soy file of the web resource. */
    @SuppressWarnings("deprecation")
    private SoyTofu compile(String moduleKey) {
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (String location : locations(moduleKey)) {
            String path = location.startsWith("/") ? location.substring(1) : location;
            URL url = getClass().getClassLoader().getResource(path);
            if (url == null) {
                throw new SoyException("No " + location + " on the class path for " + moduleKey, null);
            }
            files.add(url, path);
        }
        return files.build().compileToTofu();
    }

    /** The locations of the soy resources of the web resource "pluginKey:resourceKey". */
    private List<String> locations(String moduleKey) {
        if (HOST_MODULES.containsKey(moduleKey)) {
            return HOST_MODULES.get(moduleKey);
        }
        // A key without a colon leaves key[1] unset, so no web resource matches and the method
        // throws; host module keys are checked before this.
        String[] key = moduleKey.split(":", 2);
        List<String> locations = new ArrayList<>();
        for (Plugin plugin : host.plugins) {
            if (plugin.key.equals(key[0])) {
                for (Element module : PluginLoader.children(plugin.descriptor, "web-resource")) {
                    if (key.length == 2 && module.getAttribute("key").equals(key[1])) {
                        for (Element resource : PluginLoader.children(module, "resource")) {
                            if (resource.getAttribute("location").endsWith(".soy")) {
                                locations.add(resource.getAttribute("location"));
                            }
                        }
                    }
                }
            }
        }
        if (locations.isEmpty()) {
            throw new SoyException("No web resource with Soy templates: " + moduleKey, null);
        }
        return locations;
    }
}
