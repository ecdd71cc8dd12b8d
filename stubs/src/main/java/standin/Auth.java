// Stand-in host: HTTP Basic against the seed's users; no header means anonymous, a wrong password answers 401.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Auth implements Filter {
    private static final ThreadLocal<Model.User> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Integer> ELEVATED = ThreadLocal.withInitial(() -> 0);

    private final Host host;

    Auth(Host host) {
        this.host = host;
    }

    public static Model.User current() {
        return CURRENT.get();
    }

    /** True while the thread runs inside SecurityService.withPermission(...).call(...). */
    public static boolean elevated() {
        return ELEVATED.get() > 0;
    }

    public static <T, E extends Throwable> T elevated(com.atlassian.bitbucket.util.Operation<T, E> operation) throws E {
        ELEVATED.set(ELEVATED.get() + 1);
        try {
            return operation.perform();
        } finally {
            ELEVATED.set(ELEVATED.get() - 1);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        Model.User user = null;
        // Only the Basic scheme is read. Any other Authorization header, like no header at all,
        // leaves the request anonymous, whereas the real host also accepts other schemes such as
        // bearer access tokens.
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            user = host.service(Model.class).user(credentials[0]);
            if (user == null || credentials.length < 2 || !credentials[1].equals(user.seed.password)) {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        CURRENT.set(user);
        try {
            chain.doFilter(request, response);
        } finally {
            CURRENT.remove();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
