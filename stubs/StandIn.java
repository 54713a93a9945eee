// Stand-in for servers this project can't reach here (relay.example, telemetry.example,
// downloads.app.example): a small local HTTPS server for testing only, not the real service.
// Run via stubs/start (makes the certificate), or: java stubs/StandIn.java <repo root>
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;

public class StandIn {
    static final int MAX_BODY = 1 << 20;
    static final Pattern MP3 = Pattern.compile("/recitations/([a-z0-9-]{1,24})/([0-9]{3})\\.mp3");
    static final Pattern NUM = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    static Path root, data, out;
    static final Pattern LOGGED = Pattern.compile("\\{\"id\":\"(T[0-9]{1,9})\",\"ticket\":(.*)\\}");
    static final Map<String, String> tickets = new LinkedHashMap<>();
    static int lastTicket = 0;
    static final String BAD_JSON = "{\"error\":\"bad json\"}", NOT_FOUND = "{\"error\":\"not found\"}";

    public static void main(String[] args) throws Exception {
        root = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        data = root.resolve("stubs/data");
        out = root.resolve("target/stubs");
        Path log = out.resolve("tickets.jsonl"); // a restart keeps earlier tickets and their ids
        if (Files.isRegularFile(log)) for (String line : Files.readAllLines(log)) {
            Matcher m = LOGGED.matcher(line);
            if (!m.matches()) continue;
            tickets.put(m.group(1), m.group(2));
            lastTicket = Math.max(lastTicket, Integer.parseInt(m.group(1).substring(1)));
        }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("stubs/run/server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("standin.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-in listening on https://localhost:" + port + " data=" + data);
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String host = Objects.toString(x.getRequestHeaders().getFirst("Host"), "")
                    .toLowerCase(Locale.ROOT).replaceFirst(":[0-9]*$", "");
            String m = x.getRequestMethod(), p = x.getRequestURI().getRawPath();
            System.out.println(m + " " + host + p);
            boolean post = m.equals("POST"), get = m.equals("GET"), head = m.equals("HEAD");
            Matcher mp3 = MP3.matcher(p);
            if (host.equals("relay.example") && post && p.equals("/flags")) flags(x);
            else if (host.equals("relay.example") && post && p.equals("/ticket")) ticket(x);
            else if (host.equals("relay.example") && post && p.equals("/tickets")) listTickets(x);
            else if (host.equals("telemetry.example") && post && p.equals("/e")) telemetry(x);
            else if (host.equals("downloads.app.example") && get && p.equals("/khushoo/android/latest.json"))
                file(x, data.resolve("latest.json"), "application/json; charset=utf-8", false);
            else if (host.equals("downloads.app.example") && (get || head) && mp3.matches()) {
                Path dir = data.resolve("recitations").normalize();
                Path f = dir.resolve(mp3.group(1)).resolve(mp3.group(2) + ".mp3").normalize();
                if (!f.startsWith(dir)) send(x, 404, NOT_FOUND);  // belt and braces: MP3 allows no dots
                else file(x, f, "audio/mpeg", head);
            } else send(x, 404, NOT_FOUND);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "{\"error\":\"" + String.valueOf(e.getMessage()).replaceAll("[\"\\\\\\p{Cntrl}]", "'") + "\"}");
        } finally {
            x.close();
        }
    }

    static void flags(HttpExchange x) throws IOException {
        if (!(new Json(body(x)).whole() instanceof Map)) { send(x, 400, BAD_JSON); return; }
        String f = Files.readString(data.resolve("flags.json"));  // re-read on every request
        if (!(new Json(f).whole() instanceof Map)) throw new IOException("stubs/data/flags.json is not a JSON object");
        send(x, 200, "{\"flags\":" + oneLine(f) + "}");
    }

    static void ticket(HttpExchange x) throws IOException {
        String b = body(x);
        if (!(new Json(b).whole() instanceof Map)) { send(x, 400, BAD_JSON); return; }
        b = oneLine(b);
        String id;
        synchronized (tickets) {
            id = "T" + (++lastTicket);
            tickets.put(id, b);
            append("tickets.jsonl", "{\"id\":\"" + id + "\",\"ticket\":" + b + "}");
        }
        send(x, 200, "{\"id\":\"" + id + "\"}");
    }

    static void listTickets(HttpExchange x) throws IOException {
        Object ids = new Json(body(x)).whole() instanceof Map<?, ?> m ? m.get("ids") : null;
        if (!(ids instanceof List)) { send(x, 400, BAD_JSON); return; }
        StringJoiner found = new StringJoiner(",", "{\"tickets\":[", "]}");
        synchronized (tickets) {
            for (Object id : (List<?>) ids)
                if (tickets.containsKey(id)) found.add("{\"id\":\"" + id + "\",\"ticket\":" + tickets.get(id) + "}");
        }
        send(x, 200, found.toString());
    }

    static void telemetry(HttpExchange x) throws IOException {
        String b = body(x);
        if (new Json(b).whole() == Json.BAD) { send(x, 400, BAD_JSON); return; }
        append("telemetry.jsonl", oneLine(b));
        x.sendResponseHeaders(204, -1);
    }

    static void file(HttpExchange x, Path f, String type, boolean head) throws IOException {
        if (!Files.isRegularFile(f)) { send(x, 404, NOT_FOUND); return; }
        byte[] bytes = Files.readAllBytes(f);
        x.getResponseHeaders().set("Content-Type", type);
        if (head) x.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
        x.sendResponseHeaders(200, head ? -1 : bytes.length);  // HEAD: headers only
        if (!head) x.getResponseBody().write(bytes);
    }

    static void send(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    /** The request body as text; "" (not JSON) if it is too large. */
    static String body(HttpExchange x) throws IOException {
        byte[] b = x.getRequestBody().readNBytes(MAX_BODY + 1);
        return b.length > MAX_BODY ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Valid JSON has raw line breaks only as whitespace, so this keeps its meaning on one line. */
    static String oneLine(String json) { return json.strip().replaceAll("[\r\n]+", " "); }

    static synchronized void append(String name, String line) throws IOException {
        Files.createDirectories(out); // recreated each time: `mvn clean` may remove target/
        Files.writeString(out.resolve(name), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Minimal strict JSON reader: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        static final Object BAD = new Object();
        final String s; int i;
        Json(String s) { this.s = s; }

        Object whole() {
            try { Object v = value(); ws(); return i == s.length() ? v : BAD; }
            catch (RuntimeException | StackOverflowError e) { return BAD; }
        }
        void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
        void expect(char c) { ws(); if (s.charAt(i++) != c) throw new IllegalArgumentException(); }
        boolean peek(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++; Map<String, Object> m = new LinkedHashMap<>();
                if (peek('}')) return m;
                do { ws(); if (s.charAt(i) != '"') throw new IllegalArgumentException();
                     String k = string(); expect(':'); m.put(k, value()); } while (peek(','));
                expect('}'); return m;
            }
            if (c == '[') {
                i++; List<Object> l = new ArrayList<>();
                if (peek(']')) return l;
                do l.add(value()); while (peek(','));
                expect(']'); return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            Matcher m = NUM.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException();
            i = m.end();
            return new BigDecimal(m.group());
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw new IllegalArgumentException();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { String h = s.substring(i, i += 4);
                    if (!h.matches("[0-9a-fA-F]{4}")) throw new IllegalArgumentException();
                    b.append((char) Integer.parseInt(h, 16)); }
                else { int k = "\"\\/bfnrt".indexOf(e); if (k < 0) throw new IllegalArgumentException();
                       b.append("\"\\/\b\f\n\r\t".charAt(k)); }
            }
        }
    }
}
