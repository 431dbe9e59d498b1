// Stand-in for the app's API server (it can't be had here): a small server on the JDK's own HTTP
// server that answers the app's four calls from the files beside it, users.txt (one "e-mail
// password" a line), configs/*.ovpn and server.properties.
// Run from the project folder: java stubs/api/ApiServer.java [users file]
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    static final Path DIR = Paths.get("stubs", "api");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Properties settings = new Properties();
    private final Path users;
    private final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Paths.get(args[0]) : DIR.resolve("users.txt"));
        System.out.println("API stand-in listening; Ctrl-C stops it");
    }

    /** Listens on each port of server.properties, with accounts kept in the given users file. */
    public static ApiServer start(Path users) throws IOException {
        ApiServer api = new ApiServer(users);
        for (String port : api.settings.getProperty("ports").split(",")) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(port.trim())), 0);
            server.createContext("/", api::handle);
            server.start();
            api.servers.add(server);
        }
        return api;
    }

    private ApiServer(Path users) throws IOException {
        this.users = users;
        try (Reader in = new FileReader(DIR.resolve("server.properties").toFile(), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] segments = exchange.getRequestURI().getRawPath().split("/");
        try {
            if (path.startsWith("/bdix/") && !settings.getProperty("token").equals(exchange.getRequestHeaders().getFirst("token"))) {
                reply(exchange, 401, status(401, "Invalid token"));
            } else if (path.startsWith("/bdix/validity/") && segments.length == 5) {
                reply(exchange, 200, validity(URLDecoder.decode(segments[3], StandardCharsets.UTF_8),
                        URLDecoder.decode(segments[4], StandardCharsets.UTF_8)));
            } else if (path.equals("/bdix/servers/BDIXVPN")) {
                servers(exchange);
            } else if (path.equals("/forgot") && exchange.getRequestMethod().equals("POST")) {
                String email = form(exchange).getOrDefault("email", "");
                if (accounts().containsKey(email)) {
                    reply(exchange, 200, status(200, "A link to reset your password was sent to " + email));
                } else {
                    reply(exchange, 404, status(404, "We can't find a user with that e-mail address."));
                }
            } else if (path.equals("/register") && exchange.getRequestMethod().equals("POST")) {
                register(exchange);
            } else {
                reply(exchange, 404, status(404, "Not found"));
            }
        } catch (Exception e) {
            reply(exchange, 500, status(500, "Server error: " + e));
        }
    }

    private String validity(String email, String password) throws IOException {
        String known = accounts().get(email);
        String message;
        if (known == null) {
            message = "No account for this e-mail address.";
        } else if (!known.equals(password)) {
            message = "The password is wrong.";
        } else {
            return "{\"data\":[{\"status\":\"true\",\"message\":\"Welcome, " + json(email) + "\"}]}";
        }
        return "{\"data\":[{\"status\":\"false\",\"message\":\"" + json(message) + "\"}]}";
    }

    private void servers(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        if (!"vpn_type=open_vpn".equals(query)) {
            reply(exchange, 400, status(400, "Unknown vpn_type"));
            return;
        }
        List<Path> configs;
        try (Stream<Path> files = Files.list(DIR.resolve("configs"))) {
            configs = files.filter(p -> p.toString().endsWith(".ovpn")).sorted().collect(Collectors.toList());
        }
        String config = Files.readString(configs.get(RANDOM.nextInt(configs.size())));
        reply(exchange, 200, mcrypt(store(config)));
    }

    private synchronized void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "").trim();
        if (!email.matches("\\S+") || !password.matches("\\S+")) {
            reply(exchange, 422, status(422, "An e-mail and a password without spaces are needed."));
        } else if (accounts().containsKey(email)) {
            reply(exchange, 409, status(409, "The email has already been taken."));
        } else {
            Files.writeString(users, email + " " + password + "\n", StandardOpenOption.APPEND);
            reply(exchange, 200, status(200, "Your account was created; you can log in now."));
        }
    }

    private Map<String, String> accounts() throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (String line : Files.readAllLines(users)) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2) {
                accounts.put(pair[0], pair[1]);
            }
        }
        return accounts;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The inner layer, as the app's EncryptData decrypts it. */
    private String store(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(settings.getProperty("store_key").getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** The outer layer, as the app's McryptData decrypts it. */
    private String mcrypt(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(settings.getProperty("mcrypt_key").getBytes(StandardCharsets.UTF_8));
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        StringBuilder hex = new StringBuilder();
        for (byte b : iv) {
            hex.append(String.format("%02x", b));
        }
        for (byte b : cipher.doFinal(plain)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String status(int status, String message) {
        return "{\"status\":" + status + ",\"message\":\"" + json(message) + "\"}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
