package com.obnomex.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.DiagramServer;
import standin.Host;

/** Runs the REST resource and the macro through the host stand-in over HTTP, as a user does. */
public class PluginTest
{
    private static String host;
    private static String diagramServer;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port, which is then read back to build the URL the
        // host gets as its server setting.
        HttpServer diagram = DiagramServer.start(0);
        diagramServer = "http://localhost:" + diagram.getAddress().getPort();
        // A trailing slash is stripped so that paths beginning with / can be appended without
        // doubling it.
        host = Host.start(0, diagramServer, "stubs/users.properties").getURI().toString().replaceAll("/$", "");
    }

    /**
     * Returns {status, body}. A path starting with http is used as is, which lets a test fetch an
     * image straight from the diagram server. The password sent is the user name itself, so the
     * users file must give each test user that password.
     */
    private static String[] call(String method, String path, String user, String body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : host + path).openConnection();
        connection.setRequestMethod(method);
        if (user != null)
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", path.startsWith("/rest") ? "application/json" : "text/plain");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above, such as 401, have their body on the error stream, which may
        // be null; an empty body then gives "".
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the whole stream one token.
        Scanner text = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        return new String[] { String.valueOf(status), text.hasNext() ? text.next() : "" };
    }

    private static String store(String server, String user) throws IOException
    {
        // Only the status is returned; a successful store answers 204.
        return call("PUT", "/rest/diagram/1.0/", user, "{\"server\":\"" + server + "\",\"apikey\":\"k\"}")[0];
    }

    private static String render(String body) throws IOException
    {
        // Sent without a login, with Style=rose as the macro parameter.
        return call("POST", "/render?Style=rose", null, body)[1];
    }

    @Test
    public void administratorStoresAndReadsSettings() throws IOException
    {
        assertEquals("204", store(diagramServer, "admin"));
        assertEquals("{\"server\":\"" + diagramServer + "\",\"apikey\":\"k\"}", call("GET", "/rest/diagram/1.0/", "admin", null)[1]);
    }

    @Test
    public void pageRendersTheDiagramImage() throws IOException
    {
        store(diagramServer, "admin");
        // The whole output must be one div around one img whose src is the diagram server URL plus
        // a single path segment. Fetching that URL next checks that the server knows the id, since
        // unknown paths get 404.
        Matcher img = Pattern.compile("<div[^>]*><img src=\"(" + diagramServer + "/[^\"/]+)\"[^>]*></div>").matcher(render("title T\nAlice->Bob: hi"));
        assertTrue(img.matches());
        assertEquals("200", call("GET", img.group(1), null, null)[0]);
    }

    @Test
    public void onlyAnAdministratorReadsOrStores() throws IOException
    {
        store(diagramServer, "admin");
        // Null sends no Authorization header; "user" is a valid login without the administrator
        // role.
        for (String user : new String[] { null, "user" })
        {
            assertEquals("401", call("GET", "/rest/diagram/1.0/", user, null)[0]);
            assertEquals("401", store("elsewhere", user));
        }
        // The refused stores must have left the administrator's setting unchanged.
        assertTrue(call("GET", "/rest/diagram/1.0/", "admin", null)[1].contains(diagramServer));
    }

    @Test
    public void reportedErrorsAreListedEscaped() throws IOException
    {
        store(diagramServer, "admin");
        // The diagram server reports the second line, which has no arrow, and the macro must
        // escape its quotes, angle brackets and ampersand in the list.
        assertTrue(render("A->B: hi\n<b>&").contains("<ul style='text-align:left'><li><pre>Line 2: cannot read &quot;&lt;b&gt;&amp;&quot;</pre></li></ul>"));
    }

    @Test
    public void unreachableServerGivesInlineError() throws IOException
    {
        // A setting without a scheme, on a port where nothing is expected to listen.
        store("localhost:1", "admin");
        assertTrue(render("A->B: hi").startsWith("<pre>Error: java.net.ConnectException"));
    }

    @Test
    public void serverSettingIsNormalised() throws IOException
    {
        // The trailing slash must not produce a double slash before the image name.
        store(diagramServer + "/", "admin");
        assertTrue(render("A->B: hi").matches(".*<img src=\"" + diagramServer + "/[^\"/]+\".*"));
        // The host answers only plain HTTP, so the expected SSL error means that a setting without
        // a scheme is contacted over TLS.
        store(host.substring("http://".length()), "admin");
        assertTrue(render("A->B: hi").startsWith("<pre>Error: javax.net.ssl."));
    }
}
