package backendstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

import mc.caisses_sociales.framework.application.zk.CsmWebServiceResult;

/**
 * Stands in for the fund's backend, which can't be had here: its login portal, its view-model web
 * service (IDWATServAboZk/ws, answering the app's view models in XStream XML), the online-services
 * pages and the services' icons, served over HTTP at the address the secureSite label names. Runs
 * by itself (main) or inside the launcher and the tests (start, stop); the card events it records
 * are printed and kept in events().
 */
public final class BackendStub {
    private static final String PORTAL = "/IDWATServAboZk", LOGIN = "/login/public/login.xhtml",
            DEST = "/consultation-remboursements-spme/", COOKIE = "JSESSIONID";
    /** The JVM-wide keys of the running server's stop action and of the events list. */
    private static final String SERVER = "backendstub.server", EVENTS_KEY = "backendstub.events";
    @SuppressWarnings("unchecked")
    private static final List<String> EVENTS = (List<String>) System.getProperties().computeIfAbsent(EVENTS_KEY,
            k -> Collections.synchronizedList(new ArrayList<>()));
    private static BackendStub running;

    private String site;
    private Backend backend;
    private final XStream xstream = new XStream();

    /**
     * Starts the stand-in at the secureSite address, unless it already runs in this JVM: one serves
     * all the class loaders (the launcher's, Robolectric's sandboxes).
     */
    public static BackendStub start() {
        synchronized (System.getProperties()) {
            if (!System.getProperties().containsKey(SERVER))
                try {
                    running = new BackendStub();
                    running.serve(ResourceBundle.getBundle("labels").getString("secureSite"));
                } catch (Exception e) {
                    throw new IllegalStateException("The backend stand-in cannot start", e);
                }
            else if (running == null)
                running = new BackendStub();
            return running;
        }
    }

    /** Stops it; the next start reads its data file again. */
    public static void stop() {
        synchronized (System.getProperties()) {
            Runnable server = (Runnable) System.getProperties().remove(SERVER);
            if (server != null)
                server.run();
            running = null;
        }
    }

    /** The card and notification events recorded since it started, oldest first. */
    public static List<String> events() {
        return EVENTS;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("[backend stand-in] listening at " + ResourceBundle.getBundle("labels").getString("secureSite"));
        start();
        Thread.currentThread().join();
    }

    private void serve(String secureSite) throws Exception {
        site = secureSite.replaceAll("/+$", "");
        EVENTS.clear();
        try (InputStream in = BackendStub.class.getResourceAsStream("/backend-data.xml")) {
            backend = new Backend(in, site, EVENTS);
        }
        // As the app's CsmWebServiceClient sets it up (the default security is its whitelist).
        xstream.allowTypesByWildcard(new String[] { "mc.caisses_sociales.**" });
        xstream.alias("linked-hash-map", LinkedHashMap.class);
        xstream.setClassLoader(BackendStub.class.getClassLoader());
        URL url = new URL(site);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // The server's dispatcher thread takes the daemon state of the thread starting it: started
        // from a daemon thread, it lets the launcher and the tests end.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.getProperties().put(SERVER, (Runnable) () -> server.stop(0));
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), cookie = null;
            for (String header : x.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
                for (String c : header.split(";"))
                    if (c.trim().startsWith(COOKIE + "="))
                        cookie = c.trim().substring(COOKIE.length() + 1);
            Backend.Session s = backend.session(cookie);
            if (!s.id.equals(cookie))
                x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/; HttpOnly");
            Map<String, String> query = form(x.getRequestURI().getRawQuery());
            if (path.equals(LOGIN))
                login(x, s);
            else if (path.startsWith(PORTAL + "/ws/"))
                webService(x, s, path.substring(PORTAL.length() + 4));
            else if (path.startsWith(PORTAL + "/images/") && path.endsWith(".png"))
                image(x, path.substring(PORTAL.length() + 8, path.length() - 4));
            else if (path.equals(PORTAL + "/attestation.txt") && backend.attestation(s) != null) {
                x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"attestation.txt\"");
                send(x, 200, "text/plain; charset=UTF-8", backend.attestation(s).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(DEST) || path.startsWith(PORTAL + "/")) {
                // The login's redirect joins a browser's session too; then the services page.
                if (path.equals(DEST) && query.get("id") != null)
                    backend.join(s, query.get("id"));
                html(x, 200, backend.page(s, query, PORTAL, LOGIN + "?dest=" + DEST));
            } else
                send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            x.close();
        }
    }

    private void login(HttpExchange x, Backend.Session s) throws Exception {
        String error = null;
        if ("POST".equals(x.getRequestMethod())) {
            Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                String id = backend.login(s, f.get("loginForm:login"), f.get("loginForm:motDePasse"), f.get("javax.faces.ViewState"));
                x.getResponseHeaders().add("Location", site + DEST + "?id=" + id);
                x.sendResponseHeaders(302, -1);
                x.close();
                return;
            } catch (IllegalArgumentException e) {
                error = e.getMessage();
            }
        }
        html(x, 200, "<div id=\"site_container\"><form method=\"post\" action=\"" + LOGIN + "\">"
                + (error == null ? "" : "<div class=\"msg-content\">" + Backend.escape(error) + "</div>")
                + "<input name=\"loginForm:login\"/><input type=\"password\" name=\"loginForm:motDePasse\"/>"
                + "<input type=\"hidden\" name=\"javax.faces.ViewState\" value=\"" + backend.newViewState(s) + "\"/>"
                + "<input type=\"hidden\" name=\"loginForm\" value=\"loginForm\"/><input type=\"hidden\" name=\"dest\" value=\"" + DEST + "\"/>"
                + "<input type=\"submit\" name=\"loginForm:loginButton\" value=\"OK\"/></form></div>");
    }

    /** POST ws/class-hash/command: runs the command and answers the CsmWebServiceResult's XML. */
    private void webService(HttpExchange x, Backend.Session s, String target) throws Exception {
        Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> result = new HashMap<>();
        try {
            String[] parts = target.split("/", 2);
            result.put("viewModel", backend.call(s, parts[0], parts[1], decode(f.get("bindings")),
                    decode(f.get("commandParams")), decode(f.get("requestParams"))));
        } catch (Exception e) {
            System.err.println("[backend stand-in] " + target + ": " + e);
            result.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        result.put("sessionTimeout", backend.sessionTimeout);
        CsmWebServiceResult answer = new CsmWebServiceResult();
        for (Map.Entry<String, Object> e : result.entrySet()) {
            java.lang.reflect.Field field = CsmWebServiceResult.class.getDeclaredField(e.getKey());
            field.setAccessible(true);
            field.set(answer, e.getValue());
        }
        send(x, 200, "text/xml; charset=UTF-8", xstream.toXML(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** A field of CsmWebServiceClient.encode: URL-decoded already, base64 of a map's XML. */
    @SuppressWarnings("unchecked")
    private <V> Map<String, V> decode(String field) {
        return field == null ? null : (Map<String, V>) xstream.fromXML(new ByteArrayInputStream(Base64.getMimeDecoder().decode(field)));
    }

    private void image(HttpExchange x, String name) throws Exception {
        Integer color = backend.color(name);
        if (color == null) {
            send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[48 * 48];
        java.util.Arrays.fill(pixels, color);
        image.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(x, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    map.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void html(HttpExchange x, int status, String body) throws Exception {
        send(x, status, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
