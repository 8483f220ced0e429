// Stand-in for the sign-in server and the subscription server that
// com.melnerel.authlib.net.HttpTalker calls; neither is rebuilt here. It serves HTTPS on
// 127.0.0.1 with a certificate made at start (keytool), and points HttpTalker at itself through
// the system properties authlib.url.auth and authlib.url.subscription.
// Sign-in: api/register and api/login "send" a one-time code by printing it as the SMS from 5055
// would carry it; api/verifyCode takes only that code and issues a token; api/index answers from
// the tokens it issued. Subscriptions answer unpaid: checkstatus NONE, create and remove refuse.
// Only test code may call setPaid(true).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AuthServer {

    public static final String PROPERTY_AUTH_URL = "authlib.url.auth";
    public static final String PROPERTY_SUBSCRIPTION_URL = "authlib.url.subscription";
    private static final String SUBSCRIPTIONS_PATH = "/android/2.0/subscriptions/";

    private static HttpsServer server;
    private static File trustStore;
    private static char[] password;
    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> users = new HashSet<>();
    /** number to the code last sent to it */
    private static final Map<String, String> codes = new HashMap<>();
    /** token to the number it was issued for */
    private static final Map<String, String> tokens = new HashMap<>();
    private static String lastCode;
    private static boolean paid;

    private AuthServer() {
    }

    /** Starts the server once per class loader and sets the two URL properties. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File dir = Files.createTempDirectory("auth-stand-in").toFile();
        File keyStore = new File(dir, "server.p12");
        password = Long.toHexString(random.nextLong()).toCharArray();
        String pass = new String(password);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", pass, "-keypass", pass).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the stand-in's certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("auth-stand-in", keys.getCertificate("server"));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", AuthServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "auth-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        String base = "https://127.0.0.1:" + s.getAddress().getPort();
        System.setProperty(PROPERTY_AUTH_URL, base + "/");
        System.setProperty(PROPERTY_SUBSCRIPTION_URL, base + SUBSCRIPTIONS_PATH);
        System.out.println("[auth stand-in] serving on " + base);
    }

    /** A PKCS12 store holding only the stand-in's certificate, for the client JVM to trust. */
    public static synchronized File trustStore() {
        return trustStore;
    }

    public static synchronized char[] trustStorePassword() {
        return password;
    }

    /** The code the last "SMS" carried. */
    public static synchronized String lastCode() {
        return lastCode;
    }

    /** For tests only: makes checkstatus answer ACTIVE and create/remove succeed. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            synchronized (AuthServer.class) {
                answer = path.startsWith(SUBSCRIPTIONS_PATH)
                        ? subscriptions(path.substring(SUBSCRIPTIONS_PATH.length()), params)
                        : auth(exchange.getRequestHeaders().getFirst("Authorization"), params);
            }
        } catch (RuntimeException e) {
            answer = authError(1, "stand-in: " + e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String auth(String authorization, Map<String, String> p) {
        String route = String.valueOf(p.get("r"));
        if (route.equals("api/index")) {
            String msisdn = tokens.get(p.get("token"));
            return msisdn == null ? authError(1700, "wrong token")
                    : authSuccess(p.get("token"), msisdn);
        }
        if (!knownClient(authorization)) {
            return authError(700, "unknown client");
        }
        String msisdn = p.get("msisdn");
        boolean byImsi = "imsi".equals(p.get("request_type")) || p.containsKey("imsi");
        switch (route) {
            case "api/register":
                if (byImsi) {
                    // the stand-in knows no SIM cards, so the number has to be typed in
                    return authError(1800, "no msisdn for this imsi");
                }
                if (msisdn == null || !msisdn.matches("7\\d{10}")) {
                    return authError(500, "msisdn needed");
                }
                if (users.contains(msisdn)) {
                    return authError(1000, "user exists");
                }
                users.add(msisdn);
                return sendCode(msisdn);
            case "api/login":
                if (byImsi || !users.contains(msisdn)) {
                    return authError(200, "user not found");
                }
                return sendCode(msisdn);
            case "api/verifyCode":
                // the client labels the number "imsi" when its last method was by IMSI
                msisdn = msisdn != null ? msisdn : p.get("imsi");
                String code = p.get("code");
                if (msisdn == null || code == null || !code.equals(codes.get(msisdn))) {
                    return authError(1500, "wrong code");
                }
                codes.remove(msisdn);
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, msisdn);
                return authSuccess(token, msisdn);
            default:
                return authError(1, "unknown route " + route);
        }
    }

    private static String subscriptions(String op, Map<String, String> p) {
        if (!tokens.containsKey(p.get("access_token"))) {
            return "{\"status\":\"error\",\"message\":\"access_token is not valid\"}";
        }
        switch (op) {
            case "checkstatus":
                return "{\"status\":\"success\",\"data\":{\"status\":\"" + (paid ? "ACTIVE" : "NONE") + "\"}}";
            case "create":
                return paid ? "{\"status\":\"success\",\"data\":{}}"
                        : "{\"status\":\"error\",\"message\":\"Subscriptions cannot be bought here\"}";
            case "remove":
                if (!paid) {
                    return "{\"status\":\"error\",\"message\":\"No active subscription\"}";
                }
                paid = false;
                return "{\"status\":\"success\",\"data\":{}}";
            default:
                return "{\"status\":\"error\",\"message\":\"unknown operation " + op + "\"}";
        }
    }

    private static boolean knownClient(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return !pair.startsWith("null:") && !pair.startsWith(":");
    }

    private static String sendCode(String msisdn) {
        lastCode = String.format("%04d", random.nextInt(10000));
        codes.put(msisdn, lastCode);
        System.out.println("[auth stand-in] SMS from 5055 to +" + msisdn + ": Code " + lastCode);
        return "{\"status\":\"success\",\"data\":null}";
    }

    private static String authSuccess(String token, String msisdn) {
        return "{\"status\":\"success\",\"data\":{\"access_token\":\"" + token + "\",\"MSISDN\":\"" + msisdn + "\"}}";
    }

    private static String authError(int code, String text) {
        return "{\"status\":\"error\",\"error_code\":\"" + code + "\",\"error_text\":\"" + text + "\"}";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
