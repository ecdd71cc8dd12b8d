// Stand-in host: holds the host's services, the database and the HTTP server, and loads the plug-ins into them.
package standin;

import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static final AtomicInteger databases = new AtomicInteger();

    public final Seed seed;
    public final DataSource dataSource;
    public final Events events = new Events();
    public final List<Plugin> plugins = new ArrayList<>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private Server server;

    public Host(Seed seed) {
        this.seed = seed;
        JdbcDataSource h2 = new JdbcDataSource();
        // Each host gets its own in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it until the JVM
        // ends, and nothing in it outlives the JVM, unlike the real host's persistent database.
        h2.setURL("jdbc:h2:mem:standin" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        this.dataSource = h2;
    }

    /** Starts on the seed's port (0 takes a free one), loads every plug-in on the class path and enables them. */
    public Host start() throws Exception {
        Services.provide(this);
        context.addFilter(new FilterHolder(new Auth(this)), "/*", null);
        for (Plugin plugin : new PluginLoader(this).loadAll()) {
            plugins.add(plugin);
        }
        HostApi.mount(this);
        HostPages.mount(this);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(seed.port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        for (Plugin plugin : plugins) {
            log.info("Plug-in enabled: {}", plugin.key);
            events.publish(new PluginEnabledEvent(plugin));
        }
        log.info("Listening on http://localhost:{}", port());
        return this;
    }

    public void stop() throws Exception {
        plugins.forEach(PluginLoader::destroy);
        Services.stop(this);
        server.stop();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public <T> void provide(Class<T> type, T service) {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** A person's avatar: a generated picture named by the hash of their e-mail address. */
    public String avatarUrl(String emailAddress) {
        // The picture is named by the hex String.hashCode of the trimmed, lower-cased address and
        // served by this host; a null address counts as empty.
        String email = emailAddress == null ? "" : emailAddress.trim().toLowerCase();
        return "http://localhost:" + port() + "/avatars/" + Integer.toHexString(email.hashCode()) + ".png";
    }

    void mountPluginServlet(HttpServlet servlet, String urlPattern) {
        context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + urlPattern);
    }

    void mountServlet(HttpServlet servlet, String path) {
        context.addServlet(new ServletHolder(servlet), path);
    }

    void mountRest(Plugin plugin, String path, String packageName) throws Exception {
        ResourceConfig config = Rest.config(this);
        for (Class<?> type : Rest.classesIn(packageName)) {
            if (type.isAnnotationPresent(javax.ws.rs.Path.class)) {
                config.registerInstances(new PluginLoader(this).create(type, plugin));
            }
        }
        mountRest(config, "/rest" + path);
    }

    void mountRest(ResourceConfig config, String path) {
        context.addServlet(new ServletHolder(new ServletContainer(config)), path + "/*");
    }

    static boolean has(Class<? extends Annotation> annotation, java.lang.reflect.Method method) {
        return method.isAnnotationPresent(annotation) || method.getDeclaringClass().isAnnotationPresent(annotation);
    }
}
