/*
 * Serves a JSON REST endpoint at the resource root for reading and replacing two global plugin
 * settings, a server value and an API key. Both GET and PUT first resolve the caller from the
 * request and return 401 unless a user is logged in and is a system administrator. Each handler
 * then works inside a transaction template callback against global plugin settings. The settings
 * are keyed by the nested Config class name plus a suffix, and Config doubles as the JSON body in
 * both directions.
 */
package com.obnomex.macro;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST resource for reading and storing the diagram server and API key settings.
 */
@Path("/")
@Scanned
public class ConfigResource
{
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    /**
     * Dependencies arrive by constructor injection and are kept final for the resource's lifetime.
     */
    @Inject
    public ConfigResource(UserManager userManager,PluginSettingsFactory pluginSettingsFactory, TransactionTemplate transactionTemplate)
    {
        this.userManager = userManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Field-level access makes the serialized property names "server" and "apikey" come from the
     * fields, not the accessor methods.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Config
    {
        @XmlElement
        private String server;
        @XmlElement
        private String apikey;

        public String getServer()
        {
            return server;
        }

        public void setServer(String server)
        {
            this.server = server;
        }

        public String getApikey()
        {
            return apikey;
        }

        public void setApikey(String apikey)
        {
            this.apikey = apikey;
        }
    }

    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest request)
    {
        String username = userManager.getRemoteUsername(request);
        // A null username means no authenticated user; either failure returns before any settings
        // are touched.
        if (username == null || !userManager.isSystemAdmin(username))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The template hands back whatever the callback returns, so the Config built below becomes
        // the 200 response body.
        return Response.ok(transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
                Config config = new Config();
                // Nested class names use a dollar sign, so the key is
                // "com.obnomex.macro.ConfigResource$Config.server"; a never-stored key yields
                // null, leaving that field null.
                config.setServer((String) settings.get(Config.class.getName() + ".server"));
                config.setApikey((String) settings.get(Config.class.getName() + ".apikey"));
                return config;
            }
        })).build();
    }

    @PUT
    @Consumes("application/json")
    public Response put(final Config config, @Context HttpServletRequest request)
    {
        String username = userManager.getRemoteUsername(request);
        if (username == null || !userManager.isSystemAdmin(username))
        {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The callback's null return is ignored; the response does not depend on it.
        transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
                // Keys must match those read in get exactly, or stored values would never be
                // returned.
                pluginSettings.put(Config.class.getName() + ".server", config.getServer());
                pluginSettings.put(Config.class.getName() + ".apikey", config.getApikey());
                return null;
            }
        });

        // Success replies 204 with an empty body rather than echoing the saved Config.
        return Response.noContent().build();
    }
}
