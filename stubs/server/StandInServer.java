/*
 * Stand-in for the app's server, which can't be had here. It answers the paths of the app's
 * res/values/strings.xml with JSON computed from each request, and prints a line for each one.
 * Run by itself: java stubs/server/StandInServer.java PORT [PROMO_HTML] [USER:PASSWORD,...]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer
{
    /** The promo popup's HTML; "" for none. */
    public volatile String promo = "";
    /** Password by username. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    /** Model by device id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    public final List<String> emails = new CopyOnWriteArrayList<>();
    public final List<String> facebookTokens = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public static void main(String[] args) throws IOException
    {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        server.promo = args.length > 1 ? args[1] : "";
        server.addUsers(args.length > 2 ? args[2] : "");
    }

    /** Accepts the logins of a USER:PASSWORD,... list. */
    public void addUsers(String list)
    {
        for (String user : list.split(","))
            if (user.contains(":"))
                users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
    }

    public StandInServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("stand-in server on port " + port);
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            if (pair.contains("="))
                form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));

        String reply;
        if (path.equals("/devices")) {
            String id = "device-" + (devices.size() + 1);
            devices.put(id, form.getOrDefault("model", ""));
            reply = "{\"id\": " + quote(id) + "}";
        }
        else if (path.endsWith("/promo"))
            reply = "{\"message\": " + quote(promo) + "}";
        else if (path.equals("/mailing_list")) {
            emails.add(form.getOrDefault("email", ""));
            reply = "{\"registered\": true}";
        }
        else if (path.endsWith("/login")) {
            String username = form.getOrDefault("username", "");
            boolean accepted = users.containsKey(username) && users.get(username).equals(form.get("password"));
            if (accepted)
                loggedIn.add(username);
            reply = "{\"accepted\": " + accepted + "}";
        }
        else if (path.endsWith("/logout"))
            reply = "{\"logged_out\": " + loggedIn.remove(form.getOrDefault("username", "")) + "}";
        else if (path.endsWith("/facebook")) {
            String token = form.getOrDefault("token", "");
            facebookTokens.add(token);
            reply = "{\"user_profile\": {\"id\": " + quote("fb-" + Integer.toHexString(token.hashCode())) + ", \"token\": " + quote(token) + "}}";
        }
        else
            reply = "{\"error\": \"unknown path\"}";

        System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.startsWith("{\"error\"") ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String quote(String text)
    {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray())
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }
}
