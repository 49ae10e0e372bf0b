// A plain stand-in for the sign-in service behind https://api.service-provider.example/api.php,
// which can't be had here: HTTPS on 127.0.0.1:443, JSON answers, computed from what it is sent.
//   api_name=authentication: a fresh 6-digit otp and a token for the user_key, remembered;
//   api_name=authorization: the portal's url when token, otp and user_key match what it gave out.
// Run: java stubs/SignInServer.java <PKCS12 key store> <its password>  (stubs/with-stub.sh does it)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SignInServer {

    // token -> {user_key, otp}
    static final Map<String, String[]> issued = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.php", SignInServer::answer);
        server.start();
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        String missing = null;
        for (String name : new String[]{"auth_id", "auth_pass", "app_id", "user_key"}) {
            if (missing == null && query.getOrDefault(name, "").isEmpty()) missing = name;
        }
        String userKey = query.get("user_key");
        String json;
        if (missing != null) {
            json = refuse("400", missing + " is missing");
        } else if ("authentication".equals(query.get("api_name"))) {
            String otp = String.format("%06d", random.nextInt(1_000_000));
            String token = UUID.randomUUID().toString();
            issued.put(token, new String[]{userKey, otp});
            json = "{\"status\":\"200\",\"otp\":\"" + otp + "\",\"token\":\"" + token + "\"}";
        } else if ("authorization".equals(query.get("api_name"))) {
            String[] given = issued.get(query.getOrDefault("token", ""));
            if (given == null || !given[0].equals(userKey)) {
                json = refuse("401", "Unknown token");
            } else if (!given[1].equals(query.get("otp"))) {
                json = refuse("401", "Wrong code");
            } else {
                issued.remove(query.get("token"));
                json = "{\"status\":\"200\",\"url\":\"https://api.service-provider.example/portal?user_key="
                        + URLEncoder.encode(userKey, UTF_8) + "\"}";
            }
        } else {
            json = refuse("404", "Unknown api_name");
        }
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String refuse(String status, String description) {
        return "{\"status\":\"" + status + "\",\"response_desc\":\"" + description + "\"}";
    }
}
