// Stand-in for the wiki host that loads this plug-in: it plays the host's services plainly, creates the
// plug-in's ConfigResource and macro as the descriptor registers them, serves the resource at
// /rest/diagram/1.0/ and renders the macro for a POST to /render. It also starts the diagram server
// stand-in and points the server setting at it.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.obnomex.macro.ConfigResource;
import com.obnomex.macro.helloworld;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Host
{
    public static void main(String[] args) throws Exception
    {
        int diagramPort = Integer.getInteger("diagram.port", 8091);
        DiagramServer.start(diagramPort);
        start(Integer.getInteger("host.port", 8090), "http://localhost:" + diagramPort, System.getProperty("users", "stubs/users.properties")).join();
    }

    public static Server start(int port, String diagramServer, String usersFile) throws Exception
    {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(usersFile))
        {
            users.load(in);
        }
        UserManager userManager = new UserManager()
        {
            public String getRemoteUsername(HttpServletRequest request)
            {
                String header = request.getHeader("Authorization");
                if (header == null || !header.startsWith("Basic "))
                    return null;
                String[] login = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                String entry = users.getProperty(login[0]);
                // Unlike the real host, the user comes only from a Basic header checked against
                // the users file, whose entries hold the password and an optional ",sysadmin"
                // role.
                return entry != null && login.length == 2 && entry.split(",")[0].equals(login[1]) ? login[0] : null;
            }

            public boolean isSystemAdmin(String username)
            {
                return users.getProperty(username, "").endsWith(",sysadmin");
            }
        };
        // Settings live only in memory for the process and accept any Object, where the host
        // persists them and takes only strings, lists, maps and properties.
        Map<String, Object> store = Collections.synchronizedMap(new HashMap<String, Object>());
        store.put(ConfigResource.Config.class.getName() + ".server", diagramServer);
        PluginSettingsFactory pluginSettingsFactory = () -> new PluginSettings()
        {
            public Object get(String key)
            {
                return store.get(key);
            }

            public Object put(String key, Object value)
            {
                return store.put(key, value);
            }
        };
        // Runs the callback directly with no transaction, so nothing is rolled back if it throws.
        TransactionTemplate transactionTemplate = callback -> callback.doInTransaction();
        // Returns null instead of the resources object, so a chained call would fail, and nothing
        // is added to the page.
        RequiredResources resources = key -> null;
        PageBuilderService pageBuilderService = () -> () -> resources;

        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(new ConfigResource(userManager, pluginSettingsFactory, transactionTemplate));
        config.getSingletons().add(new JacksonJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        helloworld macro = new helloworld(pageBuilderService, pluginSettingsFactory);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/rest/diagram/1.0/*");
        context.addServlet(new ServletHolder(new HttpServlet()
        {
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
            {
                String body = request.getReader().lines().collect(Collectors.joining("\n"));
                Map<String, String> parameters = new HashMap<String, String>();
                if (request.getParameter("Style") != null)
                    parameters.put("Style", request.getParameter("Style"));
                response.setContentType("text/html;charset=utf-8");
                try
                {
                    response.getWriter().write(macro.execute(parameters, body, new ConversionContext() {}));
                }
                catch (MacroExecutionException e)
                {
                    throw new ServletException(e);
                }
            }
        }), "/render");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }
}
