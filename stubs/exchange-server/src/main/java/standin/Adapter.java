// Stand-in exchanges: what one exchange's adapter implements: its hosts, its REST paths and its websocket channels.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jetty.websocket.api.Session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class Adapter {
    public static final ObjectMapper JSON = new ObjectMapper().enable(com.fasterxml.jackson.core.JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
    /** Decimals go out as plain strings, as some exchanges write them. */
    protected static final ObjectMapper STRINGS = new ObjectMapper().registerModule(
            new com.fasterxml.jackson.databind.module.SimpleModule().addSerializer(BigDecimal.class, new com.fasterxml.jackson.databind.ser.std.StdSerializer<>(BigDecimal.class) {
                @Override
                public void serialize(BigDecimal v, com.fasterxml.jackson.core.JsonGenerator g, com.fasterxml.jackson.databind.SerializerProvider p) throws IOException {
                    g.writeString(v.toPlainString());
                }
            }));
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    protected Market market;
    /** This adapter's websockets; closed() drops one. */
    protected final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private boolean listening;

    void attach(Market market) {
        this.market = market;
    }

    /** The host names this adapter answers for. */
    public abstract String[] hosts();

    /** Answers one REST request; a path it does not know answers 404 in its exchange's error shape. */
    public abstract void http(Call call) throws Exception;

    public void open(Socket socket) throws Exception { }

    public void text(Socket socket, String message) throws Exception { }

    public void binary(Socket socket, byte[] message) throws Exception { }

    public void closed(Socket socket) { sockets.remove(socket); }

    /** Once: runs tick every second and orders (if not null) on each order change. */
    protected synchronized void listen(Runnable tick, Consumer<Market.Order> orders) {
        if (listening) return;
        listening = true;
        market.tickListeners.add(tick);
        if (orders != null) market.orderListeners.add(orders);
    }

    protected interface Push { void to(Socket socket) throws IOException; }

    /** Runs push for each open socket, dropping closed ones; a failed send skips that socket. */
    protected void eachOpen(Push push) {
        for (Socket s : sockets) {
            try {
                if (!s.isOpen()) { sockets.remove(s); continue; }
                push.to(s);
            } catch (IOException ignored) {
            }
        }
    }

    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    protected static String plain(BigDecimal v) { return v.stripTrailingZeros().toPlainString(); }

    /** Decimal places of a tick or lot step. */
    protected static int scale(BigDecimal step) { return Math.max(step.stripTrailingZeros().scale(), 0); }

    protected static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

    protected static boolean fiat(String c) { return Set.of("USD", "EUR", "GBP", "JPY", "CHF", "KRW", "AUD", "CAD", "NZD").contains(c); }

    protected static void json(Call call, Object value) throws IOException { call.json(200, STRINGS.valueToTree(value)); }

    protected static void json(Call call, int status, Object value) throws IOException { call.json(status, STRINGS.valueToTree(value)); }

    protected static void send(Socket socket, Object value) throws IOException { socket.send(STRINGS.writeValueAsString(value)); }

    /** One REST request and its response. */
    public static class Call {
        public final HttpServletRequest request;
        public final HttpServletResponse response;
        public final String method, path, body;
        public final Map<String, String> params = new LinkedHashMap<>();

        Call(HttpServletRequest request, HttpServletResponse response, String body) {
            this.request = request; this.response = response; this.body = body;
            this.method = request.getMethod();
            this.path = request.getRequestURI();
            parse(request.getQueryString());
            String type = request.getContentType();
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        public String param(String name) { return params.get(name); }

        public String param(String name, String otherwise) { return params.getOrDefault(name, otherwise); }

        public String header(String name) { return request.getHeader(name); }

        public void json(Object value) throws IOException { json(200, value); }

        public void json(int status, Object value) throws IOException {
            response.setStatus(status);
            response.setContentType("application/json");
            response.getOutputStream().write(JSON.writeValueAsBytes(value));
        }
    }

    /** One websocket connection; send may be called from any thread. */
    public static class Socket {
        public final String host, path, query;
        public final Map<String, Object> state = new ConcurrentHashMap<>();
        /** The upgrade request's headers, first value of each, by lower-case name. */
        public final Map<String, String> headers = new ConcurrentHashMap<>();
        volatile Session session;

        Socket(String host, String path, String query) {
            this.host = host; this.path = path; this.query = query;
        }

        public synchronized void send(String text) throws IOException {
            if (session != null && session.isOpen()) session.getRemote().sendString(text);
        }

        public synchronized void send(byte[] data) throws IOException {
            if (session != null && session.isOpen()) session.getRemote().sendBytes(java.nio.ByteBuffer.wrap(data));
        }

        public void sendJson(Object value) throws IOException { send(JSON.writeValueAsString(value)); }

        public boolean isOpen() { return session != null && session.isOpen(); }

        public void close() { if (session != null) session.close(); }
    }
}
