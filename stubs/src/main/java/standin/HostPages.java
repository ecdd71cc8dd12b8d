// Stand-in host: the host's project and repository pages, listing the plug-ins' web items and web resources whose conditions pass.
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

final class HostPages {
    /** /{key} or /{key}/repos/{slug}/browse under /projects. */
    private static final Pattern PATH = Pattern.compile("/([^/]+)(?:/repos/([^/]+)/browse)?/?");
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)}");

    private HostPages() {
    }

    static void mount(Host host) {
        host.mountServlet(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                page(host, request, response);
            }
        }, "/projects/*");
    }

    /** Anonymous users see public projects and repositories only; unknown or hidden ones answer 404. */
    private static void page(Host host, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Model model = host.service(Model.class);
        Matcher path = PATH.matcher(request.getPathInfo() == null ? "" : request.getPathInfo());
        Model.Proj project = path.matches() ? model.projects.get(path.group(1)) : null;
        Model.Repo repository = project != null && path.group(2) != null ? model.repository(project.key, path.group(2)) : null;
        boolean visible = project != null && (path.group(2) == null
                ? model.accessible(project)
                : repository != null && model.accessible(repository));
        if (!visible) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("project", project);
        context.put("request", request);
        context.put("principal", Auth.current());
        String section = "bitbucket.project.nav";
        if (repository != null) {
            context.put("repository", repository);
            section = "bitbucket.repository.nav";
        }

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        String title = repository == null ? project.name : project.name + " / " + repository.name;
        out.println("<!DOCTYPE html>\n<html>\n<head><title>" + escape(title) + "</title></head>\n<body>");
        out.println("<h1>" + escape(title) + "</h1>\n<h2>Web items</h2>\n<ul class=\"web-items\">");
        for (Plugin plugin : host.plugins) {
            for (Plugin.WebFragment item : plugin.webItems) {
                // Items are listed in plug-in and descriptor order; the weight attribute that
                // orders web items in the real host is not read.
                if (section.equals(webItem(plugin, item.key).getAttribute("section")) && shows(item, context)) {
                    Map<String, Object> itemContext = new HashMap<>(context);
                    if (item.contextProvider != null) {
                        itemContext.putAll(item.contextProvider.getContextMap(context));
                    }
                    out.println("<li><a class=\"web-item\" data-key=\"" + escape(plugin.key + ":" + item.key) + "\" href=\""
                            + escape(fill(item.link, itemContext)) + "\">" + escape(item.label) + "</a></li>");
                }
            }
        }
        out.println("</ul>\n<h2>Web resources</h2>\n<ul class=\"web-resources\">");
        for (Plugin plugin : host.plugins) {
            for (Plugin.WebFragment resource : plugin.webResources) {
                // Each web resource whose conditions pass is listed on every project and
                // repository page; its declared contexts are not checked, unlike the real host,
                // which loads resources only for the contexts a page requires.
                if (shows(resource, context)) {
                    out.println("<li class=\"web-resource\">" + escape(resource.label) + "</li>");
                }
            }
        }
        out.println("</ul>\n</body>\n</html>");
    }

    private static boolean shows(Plugin.WebFragment fragment, Map<String, Object> context) {
        return fragment.conditions.stream().allMatch(condition -> condition.shouldDisplay(context));
    }

    private static Element webItem(Plugin plugin, String key) {
        return PluginLoader.children(plugin.descriptor, "web-item").stream()
                .filter(item -> item.getAttribute("key").equals(key)).findFirst().orElseThrow();
    }

    /** Replaces each ${a.b.c} with that path of map keys and getters in the context; a missing value gives "". */
    static String fill(String link, Map<String, Object> context) {
        Matcher variable = VARIABLE.matcher(link);
        StringBuilder filled = new StringBuilder();
        while (variable.find()) {
            Object value = context;
            for (String name : variable.group(1).split("\\.")) {
                value = property(value, name);
            }
            variable.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        variable.appendTail(filled);
        return filled.toString();
    }

    private static Object property(Object owner, String name) {
        if (owner == null) {
            return null;
        }
        if (owner instanceof Map) {
            return ((Map<?, ?>) owner).get(name);
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : List.of("get" + suffix, "is" + suffix)) {
            try {
                Method method = owner.getClass().getMethod(getter);
                method.setAccessible(true);
                return method.invoke(owner);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + name + " of " + owner, e);
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
