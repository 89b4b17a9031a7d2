// Stand-in for the diagram server, a renderer that can't be had here: it reads the plainest diagram
// lines and answers a blank PNG for every diagram it accepted.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class DiagramServer
{
    public static HttpServer start(int port) throws IOException
    {
        Set<String> ids = ConcurrentHashMap.newKeySet();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/index.php"))
            {
                Map<String, String> form = new HashMap<String, String>();
                String query = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
                for (String pair : query == null ? new String[0] : query.split("&"))
                {
                    String[] nameValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
                String message = form.getOrDefault("message", "");
                List<String> errors = new ArrayList<String>();
                String[] lines = message.split("\n");
                for (int i = 0; i < lines.length; i++)
                {
                    String line = lines[i].trim();
                    // Any syntax other than title lines and A->B: text lines is reported as an
                    // error here, even where the real renderer would accept it.
                    if (!line.isEmpty() && !line.startsWith("title ") && !line.matches("[^:]+->[^:]+:.*"))
                        errors.add("Line " + (i + 1) + ": cannot read \"" + line + "\"");
                }
                if (errors.isEmpty())
                    errors.add("");
                String id = Integer.toHexString((form.get("style") + "\n" + message).hashCode()) + ".png";
                ids.add(id);
                JsonObject answer = new JsonObject();
                answer.addProperty("img", id);
                answer.add("errors", new Gson().toJsonTree(errors));
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (ids.contains(path.substring(1)))
                send(exchange, 200, "image/png", png.toByteArray());
            else
                send(exchange, 404, "text/plain", new byte[0]);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
