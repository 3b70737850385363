/*
 * Stand-in for the photo service's REST API and its sign-in, which can't be had here. Run with
 * `java stubs/PhotoService.java DATA KEYSTORE PASSWORD [PID]`: it serves HTTPS on 127.0.0.1:443,
 * from the data file DATA (stubs/service-data.txt), the endpoints that the app calls, the images
 * that their JSON points at (plain solid-colour PNGs), and /oauth/authorize, which signs the
 * data's account in at once. Tokens live as long as the process. With PID it stops when that
 * process ends.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PhotoService {
    /** Items per page of every list but popular: small, so that paging shows. */
    static final int PAGE = 3;
    static final int POPULAR = 9;

    static String account;
    /** user id: colour, username, full name */
    static final Map<String, String[]> users = new LinkedHashMap<>();
    /** media id: owner, colour */
    static final Map<String, String[]> media = new LinkedHashMap<>();
    static final List<String[]> follows = new ArrayList<>();
    static final List<String[]> likes = new ArrayList<>();
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] f = line.trim().split(" ");
            switch (f[0]) {
                case "account": account = f[1]; break;
                case "user": users.put(f[1], new String[] {f[2], f[3], line.split(" ", 5)[4]}); break;
                case "media": media.put(f[1], new String[] {f[2], f[3]}); break;
                case "follows": for (int i = 2; i < f.length; i++) follows.add(new String[] {f[1], f[i]}); break;
                case "likes": for (int i = 2; i < f.length; i++) likes.add(new String[] {f[1], f[i]}); break;
                default: break;
            }
        }
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", PhotoService::handle);
        server.start();
        if (args.length > 3) {
            ProcessHandle.of(Long.parseLong(args[3])).ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        }
        System.out.println("stand-in photo service on https://127.0.0.1:443");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "https://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/oauth/authorize")) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                // Any redirect_uri given is sent the new token, without a check of client_id or of
                // the redirect URI, and the fragment carries only access_token, leaving out the
                // token_type and the echoed state that an OAuth 2.0 implicit-grant server
                // includes. A request with no redirect_uri gets a Location that starts with the
                // word null.
                ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "#access_token=" + token);
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                image(ex, path.substring(8, path.length() - 4));
            } else if (!path.startsWith("/v1/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (!tokens.contains(q.getOrDefault("access_token", ""))) {
                json(ex, 400, "{\"meta\":{\"error_type\":\"OAuthAccessTokenException\",\"code\":400,"
                        + "\"error_message\":\"The access_token provided is invalid.\"}}");
            } else {
                api(ex, base, path.substring(4).split("/"), q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    /** p: the path after /v1/, split at its slashes. */
    static void api(HttpExchange ex, String base, String[] p, Map<String, String> q) throws Exception {
        String self = p.length > 1 && p[0].equals("users") ? (p[1].equals("self") ? account : p[1]) : null;
        List<String> found;
        boolean userlist = false;
        String route = String.join("/", Arrays.copyOfRange(p, p[0].equals("users") ? 2 : 0, p.length));
        if (self != null && !users.containsKey(self)) {
            json(ex, 400, "{\"meta\":{\"error_type\":\"APINotFoundError\",\"code\":400,"
                    + "\"error_message\":\"this user does not exist\"}}");
            return;
        }
        if (self != null && route.isEmpty()) {
            json(ex, 200, "{\"meta\":{\"code\":200},\"data\":" + user(base, self) + "}");
            return;
        } else if (self != null && route.equals("feed")) {
            List<String> followed = pairs(follows, 0, self, 1);
            found = newest(media.keySet().stream().filter(m -> followed.contains(media.get(m)[0])));
        } else if (self != null && route.equals("media/recent")) {
            found = newest(media.keySet().stream().filter(m -> media.get(m)[0].equals(self)));
        } else if (self != null && route.equals("media/liked")) {
            found = newest(pairs(likes, 0, self, 1).stream());
        } else if (self != null && route.equals("follows")) {
            found = pairs(follows, 0, self, 1);
            userlist = true;
        } else if (self != null && route.equals("followed-by")) {
            found = pairs(follows, 1, self, 0);
            userlist = true;
        } else if (self == null && route.equals("media/popular")) {
            List<String> popular = newest(media.keySet().stream());
            popular.sort(Comparator.comparingInt(m -> -pairs(likes, 1, m, 0).size()));
            List<String> page = popular.subList(0, Math.min(POPULAR, popular.size()));
            json(ex, 200, "{\"meta\":{\"code\":200},\"data\":["
                    + page.stream().map(m -> media(base, m)).collect(Collectors.joining(",")) + "]}");
            return;
        } else {
            send(ex, 404, "application/json", "{\"meta\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = Integer.parseInt(q.getOrDefault("cursor", "0"));
        int to = Math.min(from + PAGE, found.size());
        String next = "";
        if (to < found.size()) {
            next = "\"next_url\":\"" + base + ex.getRequestURI().getPath() + "?access_token=" + q.get("access_token")
                    + "&cursor=" + to + "\"";
        }
        List<String> items = new ArrayList<>();
        for (String id : found.subList(Math.min(from, to), to)) {
            items.add(userlist ? user(base, id) : media(base, id));
        }
        json(ex, 200, "{\"meta\":{\"code\":200},\"pagination\":{" + next + "},\"data\":["
                + String.join(",", items) + "]}");
    }

    /** The second members of the pairs whose first member is id, or the reverse. */
    static List<String> pairs(List<String[]> list, int key, String id, int value) {
        return list.stream().filter(r -> r[key].equals(id)).map(r -> r[value]).collect(Collectors.toList());
    }

    static List<String> newest(java.util.stream.Stream<String> ids) {
        List<String> list = ids.collect(Collectors.toList());
        list.sort(Comparator.comparingInt(m -> -Integer.parseInt(m)));
        return list;
    }

    static String user(String base, String id) {
        String[] u = users.get(id);
        return "{\"id\":\"" + id + "\",\"username\":\"" + u[1] + "\",\"full_name\":\"" + u[2]
                + "\",\"profile_picture\":\"" + base + "/images/user" + id + ".png\"}";
    }

    static String media(String base, String id) {
        String[] m = media.get(id);
        return "{\"id\":\"" + id + "\",\"type\":\"image\",\"user\":" + user(base, m[0])
                + ",\"likes\":{\"count\":" + pairs(likes, 1, id, 0).size() + "},\"images\":{"
                + "\"low_resolution\":{\"url\":\"" + base + "/images/" + id + "_low.png\",\"width\":150,\"height\":150},"
                + "\"standard_resolution\":{\"url\":\"" + base + "/images/" + id + "_std.png\",\"width\":640,\"height\":640}}}";
    }

    /** name: user{ID}, {MEDIA}_low or {MEDIA}_std; anything else is not found. */
    static void image(HttpExchange ex, String name) throws Exception {
        String colour = null;
        int size = 150;
        if (name.startsWith("user") && users.containsKey(name.substring(4))) {
            colour = users.get(name.substring(4))[0];
        } else if (name.matches("\\d+_(low|std)") && media.containsKey(name.split("_")[0])) {
            colour = media.get(name.split("_")[0])[1];
            size = name.endsWith("_std") ? 640 : 150;
        }
        if (colour == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = picture.getGraphics();
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    static void json(HttpExchange ex, int status, String body) throws Exception {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
