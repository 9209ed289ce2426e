// Stand-in exchanges: one TLS server (HTTP/1.1 and HTTP/2) on 127.0.0.1 (ports 443 and 9443) that hands each HTTP or WebSocket
// request to the adapter of its Host header. Run: java -cp ... standin.ExchangeServer [market.json]
package standin;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class ExchangeServer {
    /** Every exchange's adapter; each exchange adds its own line. */
    static final List<Supplier<Adapter>> ADAPTERS = List.of(
            standin.adapters.KucoinAdapter::new, standin.adapters.PoloniexAdapter::new,
            standin.adapters.BitpandaAdapter::new, standin.adapters.CoinbaseAdapter::new, standin.adapters.OandaAdapter::new,
            standin.adapters.BinanceAdapter::new,
            standin.adapters.BinanceDexAdapter::new,
            standin.adapters.BybitAdapter::new, standin.adapters.BlofinAdapter::new, standin.adapters.BithumbAdapter::new,
            standin.adapters.HuobiAdapter::new, standin.adapters.HuobiFuturesAdapter::new, standin.adapters.BitmexAdapter::new,
            standin.adapters.BittrexAdapter::new,
            standin.adapters.KrakenAdapter::new, standin.adapters.KrakenFuturesAdapter::new, standin.adapters.FtxAdapter::new
    );

    private final Map<String, Adapter> byHost = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final Market market;
    private final Server server = new Server();

    public ExchangeServer(Market market) {
        this.market = market;
        for (Supplier<Adapter> s : ADAPTERS) {
            Adapter a = s.get();
            a.attach(market);
            for (String h : a.hosts()) byHost.put(h, a);
        }
    }

    public static void main(String[] args) throws Exception {
        Path marketFile = Path.of(args.length > 0 ? args[0] : "stubs/market.json");
        Path store = Path.of(System.getProperty("standin.keystore", "stubs/exchange-server/target/stand-in.p12"));
        Certificate.make(store, Path.of(System.getProperty("standin.hosts", "stubs/hosts")));
        ExchangeServer s = new ExchangeServer(Market.load(marketFile));
        s.start(store, Integer.getInteger("standin.port", 443), Integer.getInteger("standin.port2", 9443));
        System.out.println("Stand-in exchanges on " + System.getProperty("standin.bind", "127.0.0.1") + ", market " + marketFile + ", hosts " + s.byHost.keySet());
        s.server.join();
    }

    public ExchangeServer start(Path keyStore, int... ports) throws Exception {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.toString());
        ssl.setKeyStorePassword(Certificate.PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration config = new HttpConfiguration();
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        // Every exchange host shares one self-signed certificate on one bind address, with the SNI
        // check turned off. Clients must therefore resolve these names to that address, and only
        // the Host header tells the exchanges apart.
        secure.setSniHostCheck(false);
        config.addCustomizer(secure);
        for (int port : ports) {
            HttpConnectionFactory http1 = new HttpConnectionFactory(config);
            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory("h2", "http/1.1");
            alpn.setDefaultProtocol(http1.getProtocol());
            ServerConnector c = new ServerConnector(server, new SslConnectionFactory(ssl, alpn.getProtocol()), alpn,
                    new HTTP2ServerConnectionFactory(config), http1);
            c.setHost(System.getProperty("standin.bind", "127.0.0.1"));
            c.setPort(port);
            server.addConnector(c);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Servlet()), "/*");
        server.setHandler(context);
        server.start();
        market.startTimer();
        return this;
    }

    private Adapter adapter(String host) {
        return host == null ? null : byHost.get(host.replaceAll(":\\d+$", ""));
    }

    private class Servlet extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setMaxTextMessageSize(4 << 20);
            factory.getPolicy().setIdleTimeout(600_000);
            factory.setCreator((req, resp) -> {
                Adapter a = adapter(req.getHeader("Host"));
                if (a == null) return null;
                Adapter.Socket socket = new Adapter.Socket(req.getHeader("Host"), req.getRequestPath(), req.getQueryString());
                req.getHeaders().forEach((k, v) -> { if (!v.isEmpty()) socket.headers.put(k.toLowerCase(), v.get(0)); });
                return new Endpoint(a, socket);
            });
        }

        @Override
        public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, javax.servlet.ServletException {
            if ("websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
                super.service(req, resp);
                return;
            }
            Adapter a = adapter(req.getHeader("Host"));
            if (a == null) {
                resp.setStatus(404);
                resp.getWriter().write("{\"error\":\"unknown host\"}");
                return;
            }
            Adapter.Call call = new Adapter.Call(req, resp, new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            try {
                a.http(call);
            } catch (Market.MarketException e) {
                call.json(400, Map.of("error", e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                call.json(500, Map.of("error", String.valueOf(e)));
            }
        }
    }

    private static class Endpoint extends WebSocketAdapter {
        private final Adapter adapter;
        private final Adapter.Socket socket;

        Endpoint(Adapter adapter, Adapter.Socket socket) {
            this.adapter = adapter; this.socket = socket;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            socket.session = session;
            try { adapter.open(socket); } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public void onWebSocketText(String message) {
            try { adapter.text(socket, message); } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            try { adapter.binary(socket, java.util.Arrays.copyOfRange(payload, offset, offset + len)); } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            adapter.closed(socket);
            super.onWebSocketClose(statusCode, reason);
        }
    }
}
