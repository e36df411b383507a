// Stand-in host: serves the app's servlet modules of atlassian-plugin.xml on 127.0.0.1 under /plugins/servlet.
package standin;

import com.atlassian.bitbucket.event.repository.RepositoryRefsChangedEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Web {

    private final Host host;
    private final Server server;
    private final List<LifecycleAware> lifecycle = new ArrayList<>();
    private final File portFile;

    /** The modules of the app's descriptor with the given element name. */
    static List<Element> modules(String name) {
        try (InputStream in = Web.class.getResourceAsStream("/atlassian-plugin.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName(name);
            List<Element> list = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                list.add((Element) nodes.item(i));
            }
            return list;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read atlassian-plugin.xml", e);
        }
    }

    public Web(Host host, int port) throws ReflectiveOperationException {
        this.host = host;
        portFile = new File(host.dataDir, "server.port");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new BasicAuth()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element module : modules("servlet")) {
            HttpServlet servlet = (HttpServlet) host.create(Class.forName(module.getAttribute("class")));
            if (servlet instanceof LifecycleAware) {
                lifecycle.add((LifecycleAware) servlet);
            }
            ServletHolder holder = new ServletHolder(module.getAttribute("key"), servlet);
            NodeList patterns = module.getElementsByTagName("url-pattern");
            for (int i = 0; i < patterns.getLength(); i++) {
                context.addServlet(holder, "/plugins/servlet" + patterns.item(i).getTextContent().trim());
            }
        }
        // Pushes run the git hooks in other processes: their ref changes are published here.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse res) {
                host.events.publish(new RepositoryRefsChangedEvent(host.repos.get(Integer.parseInt(req.getParameter("r")))));
            }
        }), "/standin/refs-changed");
        server.setHandler(context);
    }

    public int start() throws Exception {
        server.start();
        Files.writeString(portFile.toPath(), String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort()));
        for (LifecycleAware l : lifecycle) {
            l.onStart();
        }
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        for (LifecycleAware l : lifecycle) {
            l.onStop();
        }
        server.stop();
        portFile.delete();
    }

    /** The web user is the name sent by HTTP Basic auth; sign-in is not rebuilt, so no password is checked. */
    private class BasicAuth implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            String auth = ((HttpServletRequest) req).getHeader("Authorization");
            Host.User user = null;
            // Only the Basic scheme is read here, so a request with any other scheme, such as the
            // Bearer access tokens the real host also accepts, goes on signed out.
            if (auth != null && auth.startsWith("Basic ")) {
                String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                user = host.user(decoded.split(":", 2)[0]);
            }
            host.signIn(user);
            try {
                chain.doFilter(req, res);
            } finally {
                host.signIn(null);
            }
        }

        public void destroy() {
        }
    }
}
