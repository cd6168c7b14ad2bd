// Stand-in for the sing-box core binding io.nekohasekai.libbox (stubs/, see README): not the real library.
package io.nekohasekai.libbox;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a generated config as far as the app can see the core on Android: it checks the local
 * rule-set files, opens the TUN through the platform, starts the default-interface monitor, serves
 * each mixed inbound as a plain HTTP proxy that forwards the request itself (there is no VLESS
 * server here) and the clash API's GET /connections. Nothing is read from the TUN.
 */
public class CommandServer {
    /** The config last started by any instance, for tests to read. */
    public static volatile String lastConfig;

    private final PlatformInterface platform;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> connections = new ConcurrentHashMap<>();
    private final Map<String, String> outboundTypes = new HashMap<>();
    private InterfaceUpdateListener monitor;
    private JSONObject route = new JSONObject();
    private File log;

    /**
     * The handler is dropped here, so nothing ever calls it. The real library's server calls it
     * when a command client asks to stop or reload the service, or to read or set the system
     * proxy.
     */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    /** The real server opens the command socket for UIs; the app uses none. */
    public void start() {
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        closeService();
        lastConfig = config;
        JSONObject c = new JSONObject(config);
        JSONObject logOptions = c.optJSONObject("log");
        String output = logOptions == null ? "" : logOptions.optString("output");
        log = output.isEmpty() ? null : new File(output);
        route = c.optJSONObject("route") == null ? new JSONObject() : c.getJSONObject("route");
        for (JSONObject set : objects(route.optJSONArray("rule_set"))) {
            String path = set.optString("path");
            if ("local".equals(set.optString("type")) && !new File(path).isFile()) {
                throw new IOException("initialize rule-set[" + set.optString("tag") + "]: open " + path
                        + ": no such file or directory");
            }
        }
        for (JSONObject o : objects(c.optJSONArray("outbounds"))) outboundTypes.put(o.optString("tag"), o.optString("type"));
        List<JSONObject> inbounds = objects(c.optJSONArray("inbounds"));
        for (JSONObject in : inbounds) {
            if ("tun".equals(in.optString("type"))) platform.openTun(new TunOptions(in));
        }
        // The core binds its outbound sockets to the interface reported here; this stand-in dials directly.
        monitor = (name, index, expensive, constrained) -> { };
        platform.startDefaultInterfaceMonitor(monitor);
        for (JSONObject in : inbounds) {
            if ("mixed".equals(in.optString("type"))) {
                listen(in.optString("listen", "127.0.0.1"), in.optInt("listen_port"), s -> proxy(s, in));
            }
        }
        JSONObject experimental = c.optJSONObject("experimental");
        JSONObject api = experimental == null ? null : experimental.optJSONObject("clash_api");
        if (api != null) {
            String controller = api.getString("external_controller");
            int colon = controller.lastIndexOf(':');
            String secret = api.optString("secret");
            listen(controller.substring(0, colon), Integer.parseInt(controller.substring(colon + 1)),
                    s -> connections(s, secret));
        }
    }

    public void closeService() throws Exception {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        connections.clear();
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
    }

    public void close() throws Exception {
        closeService();
    }

    private interface Handler {
        void serve(Socket s) throws Exception;
    }

    private void listen(String host, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        open.add(server);
        daemon("listen-" + port, () -> {
            while (!server.isClosed()) {
                Socket s;
                try {
                    s = server.accept();
                } catch (IOException e) {
                    return;
                }
                open.add(s);
                daemon("conn-" + port, () -> {
                    try (s) {
                        handler.serve(s);
                    } catch (Exception ignored) {
                    } finally {
                        open.remove(s);
                    }
                });
            }
        });
    }

    /** Mixed inbound: an HTTP proxy with Basic auth; the request goes out from here. */
    private void proxy(Socket client, JSONObject inbound) throws Exception {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        String[] request = readLine(in).split(" ");
        StringBuilder head = new StringBuilder();
        String auth = "";
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            String name = h.substring(0, Math.max(h.indexOf(':'), 0)).trim().toLowerCase(Locale.ROOT);
            if (name.equals("proxy-authorization")) auth = h.substring(h.indexOf(':') + 1).trim();
            else if (!name.startsWith("proxy-") && !name.equals("connection") && !name.equals("keep-alive")) {
                head.append(h).append("\r\n");
            }
        }
        String tag = inbound.optString("tag", "mixed");
        if (!authorized(inbound.optJSONArray("users"), auth)) {
            log("ERROR inbound/mixed[" + tag + "]: process connection from " + client.getRemoteSocketAddress()
                    + ": authentication failed");
            out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            return;
        }
        // A CONNECT target such as example.com:443 gives a URI with no host. The exchange then
        // fails outside the IOException catch, and the socket closes with no reply. The real mixed
        // inbound tunnels CONNECT requests and also speaks SOCKS.
        URI uri = new URI(request[1]);
        String host = uri.getHost();
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String outbound = pick(tag, host);
        String name = "outbound/" + outboundTypes.getOrDefault(outbound, "") + "[" + outbound + "]";
        String id = UUID.randomUUID().toString();
        try (Socket target = new Socket()) {
            target.connect(new InetSocketAddress(host, port), 10_000);
            open.add(target);
            connections.put(id, new JSONObject()
                    .put("id", id)
                    .put("metadata", new JSONObject().put("host", host)
                            .put("destinationIP", target.getInetAddress().getHostAddress())
                            .put("destinationPort", String.valueOf(port)))
                    .put("chains", new JSONArray().put(outbound)));
            log("INFO [" + id + "] inbound/mixed[" + tag + "]: connection to " + host + ":" + port + " via " + name);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
            OutputStream up = target.getOutputStream();
            up.write((request[0] + " " + path + " " + request[2] + "\r\n" + head + "Connection: close\r\n\r\n")
                    .getBytes(UTF_8));
            daemon("body-" + id, () -> copy(in, up));
            copy(target.getInputStream(), out);
            open.remove(target);
        } catch (IOException e) {
            log("ERROR [" + id + "] " + name + ": dial tcp " + host + ":" + port + ": " + e);
            if (!connections.containsKey(id)) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(UTF_8));
            }
        } finally {
            connections.remove(id);
        }
    }

    /** Clash API: GET /connections with the bearer secret lists the connections open now. */
    private void connections(Socket s, String secret) throws Exception {
        InputStream in = s.getInputStream();
        String request = readLine(in);
        String auth = "";
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            if (h.regionMatches(true, 0, "Authorization:", 0, 14)) auth = h.substring(14).trim();
        }
        String status;
        String body;
        if (!secret.isEmpty() && !auth.equals("Bearer " + secret)) {
            status = "401 Unauthorized";
            body = "{\"message\":\"Unauthorized\"}";
        } else if (!request.startsWith("GET /connections ")) {
            status = "404 Not Found";
            body = "{\"message\":\"not found\"}";
        } else {
            status = "200 OK";
            // The body holds only the connections list. The Clash API that sing-box serves also
            // reports upload and download totals in this response.
            body = new JSONObject().put("connections", new JSONArray(connections.values())).toString();
        }
        byte[] bytes = body.getBytes(UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(bytes);
    }

    /** The outbound that the route rules pick: inbound, domain, domain_suffix and ip_cidr; final otherwise. */
    private String pick(String inbound, String host) {
        for (JSONObject rule : objects(route.optJSONArray("rules"))) {
            String outbound = rule.optString("outbound");
            // Actions, and binary rule sets that this stand-in cannot read, are skipped.
            if (outbound.isEmpty() || rule.has("rule_set")) continue;
            JSONArray inbounds = rule.optJSONArray("inbound");
            if (inbounds != null && !strings(inbounds).contains(inbound)) continue;
            boolean address = rule.has("domain") || rule.has("domain_suffix") || rule.has("ip_cidr");
            if (address ? matches(rule, host.toLowerCase(Locale.ROOT)) : inbounds != null) return outbound;
        }
        return route.optString("final");
    }

    private static boolean matches(JSONObject rule, String host) {
        if (strings(rule.optJSONArray("domain")).contains(host)) return true;
        for (String suffix : strings(rule.optJSONArray("domain_suffix"))) {
            String s = suffix.startsWith(".") ? suffix.substring(1) : suffix;
            if (host.equals(s) || host.endsWith("." + s)) return true;
        }
        for (String cidr : strings(rule.optJSONArray("ip_cidr"))) {
            int slash = cidr.indexOf('/');
            long ip = ipv4(host);
            long net = ipv4(slash < 0 ? cidr : cidr.substring(0, slash));
            int bits = slash < 0 ? 32 : Integer.parseInt(cidr.substring(slash + 1));
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if (ip >= 0 && net >= 0 && (ip & mask) == (net & mask)) return true;
        }
        return false;
    }

    /** A dotted quad as a number; -1 for anything else. */
    private static long ipv4(String s) {
        if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return -1;
        long v = 0;
        for (String part : s.split("\\.")) v = (v << 8) | Integer.parseInt(part);
        return v;
    }

    private static boolean authorized(JSONArray users, String auth) {
        if (users == null || users.length() == 0) return true;
        if (!auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        for (JSONObject u : objects(users)) {
            if (pair.equals(u.optString("username") + ":" + u.optString("password"))) return true;
        }
        return false;
    }

    private synchronized void log(String line) {
        if (log == null) return;
        try (FileWriter w = new FileWriter(log, UTF_8, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
