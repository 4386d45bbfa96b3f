// Stand-in for the WMB servers that the code names and that can't be had here: one broker core
// behind the WMB_TCP protocol, the SOAP broker of WMB_WS (/wmb/wmb.asmx), the device registry
// (/wmb/selfreg.asmx/RegisterDeviceV2) and the exception logging service
// (/exceptionlogging.asmx/LogAppException). It listens on this machine only, the last two over
// HTTPS with the key in the JSSE key store (javax.net.ssl.keyStore). Over SOAP, LG names no device,
// so a custom DID is taken while a registered device is logged in.
// Start by hand: java -Djavax.net.ssl.keyStore=target/wmbserver.p12 -Djavax.net.ssl.keyStorePassword=changeit
//   -cp target/classes wmbserver.WMBServer [registration password]
package wmbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WMBServer {
    /** The port of WMB_TCP (its constant Port). */
    public static final int TCP_PORT = 4510;
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    private static final String NL = "\r\n";

    /** A message as the broker holds it. */
    public static class Msg {
        public final int id;
        public final String sender;
        public final String payload;
        final long ttl;
        final boolean alertOnAck;

        Msg(int id, String sender, String payload, long ttl, boolean alertOnAck) {
            this.id = id;
            this.sender = sender;
            this.payload = payload;
            this.ttl = ttl;
            this.alertOnAck = alertOnAck;
        }

        /** The form that Message parses: params, then the payload. */
        String body() {
            return "@@~Sender#" + sender + "~TTL#" + ttl + "~AlertOnAck#" + alertOnAck + "@@@" + payload;
        }
    }

    /** Messages with no known target, as they reach the server. */
    public final BlockingQueue<Msg> inbox = new LinkedBlockingQueue<>();
    /** The Detail of each exception report. */
    public final BlockingQueue<String> exceptionLog = new LinkedBlockingQueue<>();
    /** The form of each registration request. */
    public final BlockingQueue<Map<String, String>> registrations = new LinkedBlockingQueue<>();

    private final String password;
    private final Map<String, String> devices = new HashMap<>(); // registered DID -> unique name
    private final Set<String> loggedIn = new HashSet<>();
    private final Set<String> connected = new HashSet<>();
    private final Map<String, List<Msg>> queues = new HashMap<>();
    private final List<String> queueIds = new ArrayList<>(); // QID - 1 -> identity
    private final Map<Integer, List<Integer>> deliveries = new HashMap<>(); // SID -> message ids
    private int lastId;
    private boolean stopped;
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tcp;

    public WMBServer(String password) {
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        new WMBServer(args.length > 0 ? args[0] : "password").start(HTTP_PORT, HTTPS_PORT, TCP_PORT);
        System.out.println("WMB server stand-in: HTTP on port " + HTTP_PORT + ", HTTPS on port " + HTTPS_PORT
                + ", WMB_TCP on port " + TCP_PORT);
    }

    public void start(int httpPort, int httpsPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/wmb/wmb.asmx", this::soap);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        https.createContext("/wmb/selfreg.asmx/RegisterDeviceV2", this::registerDevice);
        https.createContext("/exceptionlogging.asmx/LogAppException", this::logException);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(loopback, tcpPort));
        Thread acceptor = new Thread(this::accept, "WMBServer TCP");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        https.stop(0);
        tcp.close();
    }

    // ---- broker core ----

    /** Registers a device, as a successful RegisterDeviceV2 does. */
    public synchronized void register(String did, String uniqueName) {
        devices.put(did, uniqueName);
    }

    /** The server's side sends a message from a sender name to an identity. */
    public synchronized void send(String sender, String identity, String payload) {
        queue(identity).add(new Msg(++lastId, sender, payload, 0, false));
        notifyAll();
    }

    /** Whether a WMB_TCP session is logged in as the identity. */
    public synchronized boolean isConnected(String identity) {
        return connected.contains(identity);
    }

    /** How many messages wait for the identity until it confirms them. */
    public synchronized int queued(String identity) {
        return queues.getOrDefault(identity, List.of()).size();
    }

    private List<Msg> queue(String identity) {
        if (!queues.containsKey(identity)) {
            queues.put(identity, new ArrayList<>());
            queueIds.add(identity);
        }
        return queues.get(identity);
    }

    /** A message from an identity: to its target's queue, or to the inbox. */
    private synchronized void route(String sender, String target, String payload, long ttl, boolean alertOnAck) {
        Msg msg = new Msg(++lastId, sender, payload, ttl, alertOnAck);
        if (target != null && queues.containsKey(target)) {
            queues.get(target).add(msg);
            notifyAll();
        } else {
            System.out.println("WMB server inbox, from " + sender + ": "
                    + (payload.length() > 200 ? payload.substring(0, 200) + "..." : payload));
            inbox.add(msg);
        }
    }

    private synchronized void remove(String identity, List<Integer> ids) {
        queue(identity).removeIf(m -> ids.contains(m.id));
    }

    // ---- WMB_TCP ----

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                new Thread(() -> session(socket), "WMBServer session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        String identity = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            Map<String, String> login = params(in.readLine());
            String did = login.get("DID");
            String customDid = login.getOrDefault("CDID", "");
            synchronized (this) {
                if (devices.containsKey(did)) {
                    identity = customDid.isEmpty() ? did : customDid;
                    queue(identity);
                    connected.add(identity);
                }
            }
            write(out, (identity == null ? "1" : "0") + NL);
            if (identity == null) return;
            final String me = identity;
            Thread pusher = new Thread(() -> push(me, s, out), "WMBServer push");
            pusher.start();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals(">()")) {
                    write(out, "()<" + NL);
                } else if (line.startsWith("@@ConfMsg")) {
                    remove(identity, List.of(Integer.parseInt(line.substring(9))));
                } else if (line.startsWith("@@Msg")) {
                    String id = line.substring(5);
                    StringBuilder body = new StringBuilder();
                    while (!(line = in.readLine()).endsWith("@@EndMsg")) body.append(line).append(NL);
                    body.append(line, 0, line.length() - "@@EndMsg".length());
                    int paramsEnd = body.indexOf("@@@");
                    Map<String, String> p = params(body.substring(2, paramsEnd));
                    route(identity, p.get("Target"), body.substring(paramsEnd + 3),
                            Long.parseLong(p.getOrDefault("TTL", "0")), Boolean.parseBoolean(p.get("AlertOnAck")));
                    write(out, "@@ConfMsg" + id + NL);
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            synchronized (this) {
                connected.remove(identity);
                notifyAll();
            }
        }
    }

    /** Sends each queued message of the identity once a session; it stays queued until confirmed. */
    private void push(String identity, Socket socket, Writer out) {
        Set<Integer> sent = new HashSet<>();
        try {
            while (!socket.isClosed()) {
                List<Msg> due = new ArrayList<>();
                synchronized (this) {
                    for (Msg m : queue(identity)) if (!sent.contains(m.id)) due.add(m);
                    if (due.isEmpty()) {
                        wait(200);
                        continue;
                    }
                }
                for (Msg m : due) {
                    sent.add(m.id);
                    write(out, "@@Msg" + m.id + NL + m.body() + "@@EndMsg" + NL);
                }
            }
        } catch (Exception e) {
            // the session ended
        }
    }

    private static void write(Writer out, String data) throws IOException {
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    /** "~Name#Value~Name#Value" */
    private static Map<String, String> params(String s) {
        Map<String, String> p = new HashMap<>();
        for (String part : s.split("~")) {
            int i = part.indexOf('#');
            if (i >= 0) p.put(part.substring(0, i), part.substring(i + 1));
        }
        return p;
    }

    // ---- WMB_WS: the SOAP broker ----

    private void soap(HttpExchange ex) throws IOException {
        String result;
        String method;
        try {
            Element request = firstChild(firstChild(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(ex.getRequestBody()).getDocumentElement()));
            method = request.getTagName();
            Map<String, String> a = new HashMap<>();
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) a.put(n.getNodeName(), n.getTextContent());
            result = call(method, a);
        } catch (Exception e) {
            respond(ex, 500, "text/plain", String.valueOf(e));
            return;
        }
        respond(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"WMB\">"
                + (result == null ? "" : "<" + method + "Result>" + result + "</" + method + "Result>")
                + "</" + method + "Response></soap:Body></soap:Envelope>");
    }

    /** One SOAP method; the inner XML of its result, or null for none. */
    private synchronized String call(String method, Map<String, String> a) throws InterruptedException {
        switch (method) {
            case "PNG":
                return null;
            case "LG": {
                String did = a.get("DID");
                // A custom DID is taken while a registered device is logged in
                if (devices.containsKey(did)) loggedIn.add(did);
                else if (loggedIn.isEmpty()) return "0";
                queue(did);
                return String.valueOf(queueIds.indexOf(did) + 1);
            }
            case "GE_CT": {
                List<Msg> q = queue(identity(a));
                long end = System.currentTimeMillis() + 1000L * Integer.parseInt(a.get("TOut"));
                long left;
                while (q.isEmpty() && !stopped && (left = end - System.currentTimeMillis()) > 0) wait(left);
                if (q.isEmpty()) return "<T>None</T>";
                StringBuilder e = new StringBuilder();
                List<Integer> ids = new ArrayList<>();
                for (Msg m : q) {
                    ids.add(m.id);
                    e.append("<M><ID>").append(m.id).append("</ID><PL>").append(escape(m.body())).append("</PL></M>");
                }
                int sid = ++lastId;
                deliveries.put(sid, ids);
                return "<T>Message</T><E>" + e + "</E><SID>" + sid + "</SID>";
            }
            case "AckS": {
                List<Integer> ids = deliveries.remove(Integer.parseInt(a.get("SID")));
                if (ids != null) remove(identity(a), ids);
                return "true";
            }
            case "PM":
            case "PM_CT":
            case "PTM":
            case "PTM_CT":
                route(identity(a), a.get("tLID"), a.get("PL"), 0, false);
                return "true";
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private String identity(Map<String, String> a) {
        return queueIds.get(Integer.parseInt(a.get("QID")) - 1);
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("no element in " + element.getTagName());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- the device registry and the exception logging service ----

    private void registerDevice(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        registrations.add(form);
        String result;
        synchronized (this) {
            String did = form.get("DID");
            String name = form.get("UniqueName");
            if (!password.equals(form.get("Password"))) result = "IncorrectPassword";
            else if (devices.containsValue(name) && !name.equals(devices.get(did))) result = "NonUniqueName";
            else {
                devices.put(did, name);
                result = "Success";
            }
        }
        respond(ex, 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><ReturnVal>" + result + "</ReturnVal>");
    }

    private void logException(HttpExchange ex) throws IOException {
        String detail = form(ex.getRequestURI().getRawQuery()).get("Detail");
        System.out.println("WMB server exception log: " + detail);
        exceptionLog.add(detail);
        respond(ex, 200, "text/plain", "OK");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i >= 0) p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void respond(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
