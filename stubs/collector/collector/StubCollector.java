// Stub collector: a small working stand-in for the analytics collector server, which can't be had
// here. HTTPS on 127.0.0.1:443; POST /v1/track/event/batch answers 401 without an X-Api-Key, 400
// when the body is not a JSON array, else appends each event as one JSON line to the events file
// and answers 200. Run alone (no build needed):
//   java stubs/collector/collector/StubCollector.java KEYSTORE.p12 PASSWORD EVENTS_FILE
package collector;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubCollector {
    /** Host header of each accepted batch, in order. */
    public static final List<String> hosts = Collections.synchronizedList(new ArrayList<>());

    public static HttpsServer start(String keystore, String password, Path events) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // binds the context to its provider now, whatever is installed later
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/track/event/batch", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
            List<String> items = "POST".equals(exchange.getRequestMethod()) ? elements(body) : null;
            int status = key == null || key.isBlank() ? 401 : items == null ? 400 : 200;
            if (status == 200) {
                StringBuilder lines = new StringBuilder();
                for (String item : items) lines.append(item).append('\n');
                synchronized (StubCollector.class) {
                    Files.writeString(events, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    hosts.add(exchange.getRequestHeaders().getFirst("Host"));
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The elements of a JSON array, each as its own text, or null when the text is no JSON array. */
    static List<String> elements(String text) {
        String s = text.trim();
        if (!s.startsWith("[") || !s.endsWith("]")) return null;
        List<String> items = new ArrayList<>();
        int depth = 0, from = 1;
        boolean inString = false;
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') { if (--depth < 0) return null; }
            else if (c == ',' && depth == 0) { items.add(s.substring(from, i).trim()); from = i + 1; }
        }
        if (depth != 0 || inString) return null;
        String last = s.substring(from, s.length() - 1).trim();
        if (!last.isEmpty()) items.add(last);
        else if (!items.isEmpty()) return null;
        for (String item : items) if (item.isEmpty()) return null;
        return items;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], Paths.get(args[2]));
        System.out.println("stub collector on https://127.0.0.1:443, events in " + args[2]);
    }
}
