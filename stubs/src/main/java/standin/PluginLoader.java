// Stand-in host: reads every atlassian-plugin.xml on the class path and makes what its modules declare.
package standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginLoader {
    private final Host host;

    PluginLoader(Host host) {
        this.host = host;
    }

    List<Plugin> loadAll() throws Exception {
        List<Plugin> plugins = new ArrayList<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("atlassian-plugin.xml"))) {
            try (InputStream in = url.openStream()) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                plugins.add(load(new Plugin(root.getAttribute("key"), root)));
            }
        }
        return plugins;
    }

    private Plugin load(Plugin plugin) throws Exception {
        for (Element resource : children(plugin.descriptor, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                String location = resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(location)) {
                    // Only the one bundle file named by location is read, with no locale variants,
                    // unlike the plug-in framework, which picks the bundle for the user's locale.
                    plugin.i18n.load(in);
                }
            }
        }
        for (Element ao : children(plugin.descriptor, "ao")) {
            plugin.ao = new Ao(host.dataSource, plugin.key);
            setUpAo(plugin.ao, ao);
        }
        for (Element component : children(plugin.descriptor, "component")) {
            Class<?> type = Class.forName(component.getAttribute("class"));
            if (!plugin.components.containsKey(type)) {
                create(type, plugin);
            }
        }
        for (Element rest : children(plugin.descriptor, "rest")) {
            // Only the first package element is used, while the plug-in framework's REST module
            // scans every package the module lists.
            host.mountRest(plugin, rest.getAttribute("path") + "/" + rest.getAttribute("version"),
                    children(rest, "package").get(0).getTextContent().trim());
        }
        for (Element servlet : children(plugin.descriptor, "servlet")) {
            host.mountPluginServlet((javax.servlet.http.HttpServlet) create(Class.forName(servlet.getAttribute("class")), plugin),
                    children(servlet, "url-pattern").get(0).getTextContent().trim());
        }
        for (Element item : children(plugin.descriptor, "web-item")) {
            List<Element> label = children(item, "label");
            plugin.webItems.add(fragment(plugin, item,
                    label.isEmpty() ? item.getAttribute("key") : plugin.i18n.getProperty(label.get(0).getAttribute("key")),
                    children(item, "link").get(0).getTextContent().trim()));
        }
        for (Element resource : children(plugin.descriptor, "web-resource")) {
            plugin.webResources.add(fragment(plugin, resource, plugin.key + ":" + resource.getAttribute("key"), null));
        }
        return plugin;
    }

    /** A fresh database is at model version 0: the upgrade tasks run in order, then every entity is migrated. */
    @SuppressWarnings("unchecked")
    private void setUpAo(Ao ao, Element module) throws Exception {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element task : children(module, "upgradeTask")) {
            tasks.add((ActiveObjectsUpgradeTask) Class.forName(task.getTextContent().trim()).getDeclaredConstructor().newInstance());
        }
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion version = ModelVersion.valueOf("0");
        for (ActiveObjectsUpgradeTask task : tasks) {
            task.upgrade(version, ao);
            version = task.getModelVersion();
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : children(module, "entity")) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
        }
        ao.migrate(entities.toArray(new Class[0]));
    }

    private Plugin.WebFragment fragment(Plugin plugin, Element module, String label, String link) throws Exception {
        Plugin.WebFragment fragment = new Plugin.WebFragment(module.getAttribute("key"), label, link);
        for (Element condition : children(module, "condition")) {
            Condition instance = (Condition) create(Class.forName(condition.getAttribute("class")), plugin);
            // The module's param elements are never read, and init always gets an empty map,
            // unlike the plug-in framework, which passes those params to the condition.
            instance.init(new HashMap<>());
            fragment.conditions.add(instance);
        }
        for (Element provider : children(module, "context-provider")) {
            fragment.contextProvider = (ContextProvider) create(Class.forName(provider.getAttribute("class")), plugin);
            // As with conditions, the context provider's params are not passed on.
            fragment.contextProvider.init(new HashMap<>());
        }
        return fragment;
    }

    /**
     * Creates a class by its widest constructor, filling each parameter with a host service, a component of the
     * plug-in that is made already or is declared and made now, or the plug-in's ActiveObjects.
     */
    Object create(Class<?> type, Plugin plugin) throws Exception {
        Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow();
        constructor.setAccessible(true);
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = resolve(constructor.getParameterTypes()[i], plugin);
        }
        Object instance;
        try {
            instance = constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
        }
        if (isComponent(type, plugin)) {
            plugin.components.put(type, instance);
            if (instance instanceof InitializingBean) {
                ((InitializingBean) instance).afterPropertiesSet();
            }
        }
        return instance;
    }

    private Object resolve(Class<?> type, Plugin plugin) throws Exception {
        if (type == com.atlassian.activeobjects.external.ActiveObjects.class && plugin.ao != null) {
            return plugin.ao;
        }
        // Any host service is handed to any plug-in class that asks for it, unlike the plug-in
        // framework, where a plug-in gets only the services it imports.
        Object service = host.service(type);
        if (service != null) {
            return service;
        }
        for (Map.Entry<Class<?>, Object> component : plugin.components.entrySet()) {
            if (type.isAssignableFrom(component.getKey())) {
                return component.getValue();
            }
        }
        for (Element component : children(plugin.descriptor, "component")) {
            Class<?> declared = Class.forName(component.getAttribute("class"));
            if (type.isAssignableFrom(declared)) {
                return create(declared, plugin);
            }
        }
        throw new IllegalStateException("Nothing provides " + type.getName() + " in " + plugin.key);
    }

    private boolean isComponent(Class<?> type, Plugin plugin) {
        return children(plugin.descriptor, "component").stream().anyMatch(c -> c.getAttribute("class").equals(type.getName()));
    }

    static void destroy(Plugin plugin) {
        List<Object> components = new ArrayList<>(plugin.components.values());
        Collections.reverse(components);
        for (Object component : components) {
            if (component instanceof DisposableBean) {
                try {
                    ((DisposableBean) component).destroy();
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger(PluginLoader.class).warn("Destroy of {} failed", component, e);
                }
            }
        }
    }

    static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
