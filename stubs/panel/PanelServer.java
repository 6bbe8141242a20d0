// Stand-in for the management panel (panel.nimbus.example, panel.example, app.vendor.example):
// a plain JDK HTTPS server answering the app's /api/app/v1 endpoints, the browser login pages and
// the release download from in-memory state seeded from stubs/panel/seed.json. Not part of the
// Maven compile; run with `java stubs/panel/PanelServer.java [options]` from the repository root.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the management panel. Options (all optional):
 * <pre>
 *   --port N          listen port on 127.0.0.1 (0 = ephemeral, the default)
 *   --seed FILE       seed data (default stubs/panel/seed.json)
 *   --dir DIR         certificate directory (default target/panel)
 *   --storepass PW    password of DIR/truststore.p12 (default changeit)
 *   --port-file FILE  also write the bound port to FILE
 * </pre>
 * Once listening it prints {@code PANEL_PORT=<port>} on stdout; one log line per request goes to
 * stderr.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PanelServer {

    public static final String BASE = "/api/app/v1";
    public static final String JSON_TYPE = "application/json; charset=utf-8";
    /** The key store holding the CA key and the server key never leaves DIR; its password is fixed. */
    public static final String KEY_PASS = "changeit";

    public static final Pattern STATE_PATTERN = Pattern.compile("[A-Za-z0-9_-]{43}");
    public static final Pattern VERIFIER_PATTERN = Pattern.compile("[A-Za-z0-9._~-]{43,128}");
    public static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9_.-]{1,128}");

    public static final SecureRandom RANDOM = new SecureRandom();

    public final Map seed;
    public final int port;
    /** Users by name: {username, password, subscriptions:[ids]}. Registration adds entries. */
    public final Map<String, Map> users = new ConcurrentHashMap<>();
    public final Map<String, Map> subscriptions = new LinkedHashMap<>();
    /** Servers by id, with the port placeholder already filled in. */
    public final Map<String, Map> servers = new LinkedHashMap<>();
    /** Sessions by access token. */
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Browser logins by request_id. */
    public final Map<String, LoginRequest> logins = new ConcurrentHashMap<>();
    public final byte[] apk;
    public final String apkSha256;
    public int registered;

    /** One issued token pair. */
    public static final class Session {
        public String id;
        public String accessToken;
        public String refreshToken;
        public String scope;
        public String subscriptionId;
        public String username;
        public long expiresAt;
        public volatile boolean revoked;
        public Map device;
    }

    /** One browser login started by POST /auth/start. */
    public static final class LoginRequest {
        public String requestId;
        public String provider;
        public String intent;
        public String state;
        public String codeChallenge;
        public long expiresAt;
        public String code;
        public long codeExpiresAt;
        public String username;
        public boolean used;
    }

    /** A request failure answered with a JSON error body. */
    public static final class Failure extends RuntimeException {
        public final int status;
        public final String code;

        public Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public PanelServer(Map seed, int port, File seedDir) throws IOException {
        this.seed = seed;
        this.port = port;
        for (Object user : list(seed, "users")) {
            Map u = new LinkedHashMap((Map) user);
            u.put("subscriptions", new ArrayList(list(u, "subscriptions")));
            users.put(str(u, "username"), u);
        }
        for (Object sub : list(seed, "subscriptions")) {
            subscriptions.put(str((Map) sub, "id"), (Map) sub);
        }
        for (Object server : list(seed, "servers")) {
            Map filled = (Map) fillPort(server, port);
            servers.put(str(filled, "id"), filled);
        }
        Map release = map(seed, "release");
        if (release.get("apk_file") != null) {
            File file = new File(str(release, "apk_file"));
            if (!file.isAbsolute()) {
                file = new File(seedDir, file.getPath());
            }
            this.apk = Files.readAllBytes(file.toPath());
        } else {
            this.apk = generatedApk((int) num(release, "apk_size"), str(release, "version"));
        }
        this.apkSha256 = hex(sha256(apk));
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        String seedPath = "stubs/panel/seed.json";
        String dir = "target/panel";
        String storepass = "changeit";
        String portFile = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + arg);
            }
            String value = args[++i];
            switch (arg) {
                case "--port": port = Integer.parseInt(value); break;
                case "--seed": seedPath = value; break;
                case "--dir": dir = value; break;
                case "--storepass": storepass = value; break;
                case "--port-file": portFile = value; break;
                default: throw new IllegalArgumentException("unknown option " + arg);
            }
        }
        File certDir = new File(dir).getAbsoluteFile();
        SSLContext ssl = prepareCertificates(certDir, storepass);
        File seedFile = new File(seedPath).getAbsoluteFile();
        Map seed = readSeed(seedFile);
        Map release = map(seed, "release");
        if (release.get("apk_file") == null && release.get("apk_package") != null) {
            release.put("apk_file", signedApk(certDir, release).getPath());
        }

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        int bound = https.getAddress().getPort();
        PanelServer panel = new PanelServer(seed, bound, seedFile.getParentFile());
        https.createContext("/", panel::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        if (portFile != null) {
            Path target = new File(portFile).getAbsoluteFile().toPath();
            Files.createDirectories(target.getParent());
            Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.write(tmp, (bound + "\n").getBytes(StandardCharsets.US_ASCII));
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        System.err.println("panel: truststore " + new File(certDir, "truststore.p12") + " (CA " + new File(certDir, "ca.pem") + ")");
        System.out.println("PANEL_PORT=" + bound);
        System.out.flush();
    }

    /** A seed; a variant names the seed it starts from in "base" and replaces its top-level keys. */
    public static Map readSeed(File file) throws IOException {
        Map seed = (Map) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (seed.get("base") == null) {
            return seed;
        }
        Map merged = readSeed(new File(str(seed, "base")).getAbsoluteFile());
        merged.putAll(seed);
        return merged;
    }

    /**
     * A real APK of the release (manifest only: apk_package, versionCode build, versionName
     * version), made by aapt and signed by apksigner with a stand-in key made here: it parses and
     * its signature verifies, but no app pins that signer. Made once per release in dir.
     */
    public static File signedApk(File dir, Map release) throws IOException, InterruptedException {
        String name = "release-" + str(release, "apk_package") + "-" + num(release, "build") + "-" + str(release, "version") + ".apk";
        File apk = new File(dir, name);
        if (apk.isFile()) {
            return apk;
        }
        if (!new File(dir, "apk-signer.p12").isFile()) {
            keytool(dir, "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Release Stand-in", "-keystore", "apk-signer.p12", "-storetype", "PKCS12", "-storepass", KEY_PASS);
        }
        File manifest = new File(dir, "release/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + str(release, "apk_package")
                + "\" android:versionCode=\"" + num(release, "build") + "\" android:versionName=\"" + str(release, "version") + "\">"
                + "<uses-sdk android:minSdkVersion=\"26\" /><application android:hasCode=\"false\" /></manifest>");
        run(dir, "aapt", "package", "-f", "-M", "release/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", name + ".tmp");
        run(dir, "apksigner", "sign", "--ks", "apk-signer.p12", "--ks-pass", "pass:" + KEY_PASS, "--v4-signing-enabled", "false", name + ".tmp");
        Files.move(new File(dir, name + ".tmp").toPath(), apk.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return apk;
    }

    // ---------------------------------------------------------------- certificates

    /**
     * Makes (or reuses) the CA and the server certificate under dir with the keytool of the JDK
     * running this server, rewrites truststore.p12 (the CA only) with storepass, and returns the
     * server's TLS context.
     */
    public static SSLContext prepareCertificates(File dir, String storepass) throws Exception {
        dir.mkdirs();
        File ca = new File(dir, "ca.p12");
        File caPem = new File(dir, "ca.pem");
        File server = new File(dir, "server.p12");
        if (!ca.isFile() || !caPem.isFile() || !server.isFile()) {
            for (String name : new String[]{"ca.p12", "ca.pem", "server.p12", "server.csr", "server.pem", "truststore.p12"}) {
                new File(dir, name).delete();
            }
            keytool(dir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Panel Stand-in CA", "-ext", "bc:c", "-ext", "ku:c=keyCertSign,cRLSign",
                    "-keystore", "ca.p12", "-storetype", "PKCS12", "-storepass", KEY_PASS);
            keytool(dir, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", KEY_PASS, "-file", "ca.pem");
            keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                    "-dname", "CN=panel.example", "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", KEY_PASS);
            keytool(dir, "-certreq", "-alias", "server", "-keystore", "server.p12", "-storepass", KEY_PASS, "-file", "server.csr");
            keytool(dir, "-gencert", "-alias", "ca", "-keystore", "ca.p12", "-storepass", KEY_PASS, "-infile", "server.csr",
                    "-outfile", "server.pem", "-rfc", "-validity", "825",
                    "-ext", "san=dns:panel.nimbus.example,dns:panel.example,dns:app.vendor.example,ip:127.0.0.1",
                    "-ext", "ku:c=digitalSignature,keyEncipherment", "-ext", "eku=serverAuth");
            // The CA goes in first so that the signed reply is installed as the chain [server, CA].
            keytool(dir, "-importcert", "-noprompt", "-alias", "ca", "-file", "ca.pem", "-keystore", "server.p12", "-storepass", KEY_PASS);
            keytool(dir, "-importcert", "-alias", "server", "-file", "server.pem", "-keystore", "server.p12", "-storepass", KEY_PASS);
        }
        if (!trustStoreMatches(new File(dir, "truststore.p12"), caPem, storepass)) {
            new File(dir, "truststore.p12").delete();
            keytool(dir, "-importcert", "-noprompt", "-alias", "panel-ca", "-file", "ca.pem", "-keystore", "truststore.p12",
                    "-storetype", "PKCS12", "-storepass", storepass);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server)) {
            keyStore.load(in, KEY_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** True when the trust store opens with storepass and holds exactly the CA of caPem. */
    public static boolean trustStoreMatches(File trustStore, File caPem, String storepass) {
        if (!trustStore.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(trustStore); InputStream pem = new FileInputStream(caPem)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, storepass.toCharArray());
            java.security.cert.Certificate ca = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(pem);
            return store.size() == 1 && store.getCertificateAlias(ca) != null && store.isCertificateEntry(store.getCertificateAlias(ca));
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the JDK's keytool in dir; its output goes to stderr, a non-zero exit throws. */
    public static void keytool(File dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        run(dir, command.toArray(new String[0]));
    }

    /** Runs a command in dir; its output goes to stderr, a non-zero exit throws. */
    public static void run(File dir, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        int exit = process.waitFor();
        if (exit != 0) {
            System.err.write(output);
            throw new IOException(new File(command[0]).getName() + " " + command[1] + " failed with exit code " + exit);
        }
    }

    // ---------------------------------------------------------------- dispatch

    /** Routes one exchange; a Failure becomes its JSON error answer. */
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status;
        try {
            status = route(exchange, method, path);
        } catch (Failure failure) {
            Map body = new LinkedHashMap();
            body.put("error", failure.code);
            body.put("message", failure.getMessage());
            if (failure.status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            }
            status = failure.status;
            sendJson(exchange, failure.status, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            Map body = new LinkedHashMap();
            body.put("error", "internal");
            body.put("message", String.valueOf(e));
            sendJson(exchange, 500, body);
        } finally {
            exchange.close();
        }
        System.err.println("panel: " + method + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                + exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                + " -> " + status);
    }

    public int route(HttpExchange ex, String method, String path) throws IOException {
        Map release = map(seed, "release");
        if (path.equals(str(release, "path"))) {
            allow(ex, method, "GET");
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, apk.length);
            // chunk_delay_ms: a slow download, 1 KiB at a time.
            long delay = release.get("chunk_delay_ms") == null ? 0 : num(release, "chunk_delay_ms");
            try (OutputStream out = ex.getResponseBody()) {
                for (int off = 0; off < apk.length; off += 1024) {
                    out.write(apk, off, Math.min(1024, apk.length - off));
                    out.flush();
                    Thread.sleep(delay);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return 200;
        }
        switch (path) {
            case "/app/authorize":
                allow(ex, method, "GET");
                return authorizePage(ex, "site", "login");
            case "/register":
                allow(ex, method, "GET");
                return authorizePage(ex, "site", "register");
            case "/ExampleLoginBot":
                allow(ex, method, "GET");
                return authorizePage(ex, "telegram", null);
            default:
                break;
        }
        if (!path.startsWith(BASE + "/")) {
            throw new Failure(404, "not_found", "no such path");
        }
        String rest = path.substring(BASE.length());
        switch (rest) {
            case "/auth/password":
                allow(ex, method, "POST");
                return loginPassword(ex);
            case "/auth/subscription":
                allow(ex, method, "POST");
                return loginLink(ex);
            case "/auth/start":
                allow(ex, method, "POST");
                return loginStart(ex);
            case "/auth/token":
                allow(ex, method, "POST");
                return loginExchange(ex);
            case "/session":
                allow(ex, method, "GET", "DELETE");
                return method.equals("GET") ? session(ex) : logout(ex);
            case "/subscriptions":
                allow(ex, method, "GET");
                return subscriptionList(ex);
            case "/bootstrap":
                allow(ex, method, "GET");
                return bootstrap(ex);
            case "/releases/android/manifest":
                allow(ex, method, "GET");
                return manifest(ex);
            case "/diagnostics/ip": {
                allow(ex, method, "GET");
                byte[] body = str(seed, "egress_ip").getBytes(StandardCharsets.US_ASCII);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
                return 200;
            }
            case "/diagnostics/generate_204":
                allow(ex, method, "GET");
                // -1: no body and, for 204, no Content-Length header.
                ex.sendResponseHeaders(204, -1);
                return 204;
            default:
                break;
        }
        String[] parts = rest.split("/", -1);
        // "", "subscriptions", id, "connections"
        if (parts.length == 4 && parts[1].equals("subscriptions") && parts[3].equals("connections")) {
            allow(ex, method, "GET");
            return connections(ex, URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
        }
        throw new Failure(404, "not_found", "no such path");
    }

    public static void allow(HttpExchange ex, String method, String... allowed) {
        for (String m : allowed) {
            if (m.equals(method)) {
                return;
            }
        }
        ex.getResponseHeaders().set("Allow", String.join(", ", allowed));
        throw new Failure(405, "method_not_allowed", "allowed: " + String.join(", ", allowed));
    }

    // ---------------------------------------------------------------- login

    /** POST /auth/password {username, password, device}: an account-scope token pair. */
    public int loginPassword(HttpExchange ex) throws IOException {
        Map body = jsonBody(ex);
        String username = requireText(body, "username");
        String password = requireText(body, "password");
        Map device = requireDevice(body);
        Map user = users.get(username);
        if (user == null || user.get("password") == null || !str(user, "password").equals(password)) {
            throw new Failure(401, "invalid_credentials", "wrong username or password");
        }
        return sendJson(ex, 200, tokens(issue("account", null, username, device)));
    }

    /** POST /auth/subscription {link, device}: a subscription-scope token pair for the linked subscription. */
    public int loginLink(HttpExchange ex) throws IOException {
        Map body = jsonBody(ex);
        String link = requireText(body, "link").trim();
        Map device = requireDevice(body);
        for (Map sub : subscriptions.values()) {
            if (link.equals(sub.get("link"))) {
                return sendJson(ex, 200, tokens(issue("subscription", str(sub, "id"), null, device)));
            }
        }
        throw new Failure(404, "unknown_link", "no subscription has this link");
    }

    /**
     * POST /auth/start {provider, intent, state, code_challenge, code_challenge_method, device}:
     * {request_id, authorize_url, expires_at}.
     */
    public int loginStart(HttpExchange ex) throws IOException {
        Map body = jsonBody(ex);
        String provider = requireText(body, "provider");
        String intent = requireText(body, "intent");
        String state = requireText(body, "state");
        String challenge = requireText(body, "code_challenge");
        String challengeMethod = requireText(body, "code_challenge_method");
        requireDevice(body);
        if (!provider.equals("site") && !provider.equals("telegram")) {
            throw new Failure(400, "invalid_request", "provider must be site or telegram");
        }
        if (!intent.equals("login") && !intent.equals("register")) {
            throw new Failure(400, "invalid_request", "intent must be login or register");
        }
        if (!STATE_PATTERN.matcher(state).matches() || !STATE_PATTERN.matcher(challenge).matches()) {
            throw new Failure(400, "invalid_request", "state and code_challenge must be 43 base64url characters");
        }
        if (!challengeMethod.equals("S256")) {
            throw new Failure(400, "invalid_request", "code_challenge_method must be S256");
        }
        LoginRequest login = new LoginRequest();
        login.requestId = randomToken(24);
        login.provider = provider;
        login.intent = intent;
        login.state = state;
        login.codeChallenge = challenge;
        login.expiresAt = now() + num(seed, "login_lifetime_seconds");
        logins.put(login.requestId, login);
        String url;
        if (provider.equals("telegram")) {
            url = "https://t.me/ExampleLoginBot?start=" + login.requestId;
        } else {
            url = "https://panel.example" + (intent.equals("register") ? "/register" : "/app/authorize") + "?request_id=" + login.requestId;
        }
        Map out = new LinkedHashMap();
        out.put("request_id", login.requestId);
        out.put("authorize_url", url);
        out.put("expires_at", login.expiresAt);
        return sendJson(ex, 200, out);
    }

    /**
     * GET on an authorize_url: approves the login (intent login: the seed's authorize_username;
     * intent register: a new account without subscriptions) and answers 302 to
     * jservice://auth/callback?code=…&state=….
     */
    public int authorizePage(HttpExchange ex, String provider, String intent) throws IOException {
        Map<String, String> query = query(ex);
        String requestId = query.get(provider.equals("telegram") ? "start" : "request_id");
        LoginRequest login = requestId == null ? null : logins.get(requestId);
        if (login == null || !login.provider.equals(provider) || (intent != null && !login.intent.equals(intent))) {
            throw new Failure(404, "unknown_request", "no such login request");
        }
        synchronized (login) {
            if (login.code != null || login.expiresAt <= now()) {
                throw new Failure(410, "request_closed", "login request expired or already answered");
            }
            if (login.intent.equals("register")) {
                synchronized (this) {
                    registered++;
                    Map user = new LinkedHashMap();
                    user.put("username", "registered-" + registered);
                    user.put("password", null);
                    user.put("subscriptions", new ArrayList());
                    users.put(str(user, "username"), user);
                    login.username = str(user, "username");
                }
            } else {
                login.username = str(seed, "authorize_username");
            }
            login.code = randomToken(32);
            login.codeExpiresAt = now() + 120;
        }
        ex.getResponseHeaders().set("Location", "jservice://auth/callback?code=" + enc(login.code) + "&state=" + enc(login.state));
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(302, -1);
        return 302;
    }

    /** POST /auth/token {request_id, code, code_verifier, device}: an account-scope token pair (PKCE S256). */
    public int loginExchange(HttpExchange ex) throws IOException {
        Map body = jsonBody(ex);
        String requestId = requireText(body, "request_id");
        String code = requireText(body, "code");
        String verifier = requireText(body, "code_verifier");
        Map device = requireDevice(body);
        LoginRequest login = logins.get(requestId);
        if (login == null) {
            throw new Failure(400, "invalid_grant", "unknown request_id");
        }
        synchronized (login) {
            if (login.code == null || login.used || !login.code.equals(code) || login.codeExpiresAt <= now()) {
                throw new Failure(400, "invalid_grant", "code unknown, used or expired");
            }
            if (!VERIFIER_PATTERN.matcher(verifier).matches()
                    || !base64Url(sha256(verifier.getBytes(StandardCharsets.US_ASCII))).equals(login.codeChallenge)) {
                throw new Failure(400, "invalid_grant", "code_verifier does not match code_challenge");
            }
            login.used = true;
        }
        logins.remove(requestId);
        return sendJson(ex, 200, tokens(issue("account", null, login.username, device)));
    }

    public Session issue(String scope, String subscriptionId, String username, Map device) {
        Session session = new Session();
        session.id = randomToken(16);
        session.accessToken = session.id + "." + randomToken(32);
        session.refreshToken = session.id + "." + randomToken(32);
        session.scope = scope;
        session.subscriptionId = subscriptionId;
        session.username = username;
        session.expiresAt = now() + num(seed, "token_lifetime_seconds");
        session.device = device;
        sessions.put(session.accessToken, session);
        return session;
    }

    /** The token response LoginCallbackValidator.parseTokens accepts. */
    public Map tokens(Session session) {
        Map out = new LinkedHashMap();
        out.put("access_token", session.accessToken);
        out.put("refresh_token", session.refreshToken);
        out.put("token_type", "Bearer");
        out.put("scope", session.scope);
        out.put("subscription_id", session.subscriptionId);
        out.put("expires_in", session.expiresAt - now());
        return out;
    }

    // ---------------------------------------------------------------- session and catalogue

    /** The session of the request's bearer token; missing, unknown, revoked or expired → 401. */
    public Session authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            throw new Failure(401, "unauthorized", "bearer token required");
        }
        Session session = sessions.get(header.substring(7).trim());
        if (session == null || session.revoked || session.expiresAt <= now()) {
            throw new Failure(401, "unauthorized", "token unknown, revoked or expired");
        }
        return session;
    }

    /** GET /session: {scope, subscription_id, expires_at (epoch s)}. */
    public int session(HttpExchange ex) throws IOException {
        Session session = authenticate(ex);
        Map out = new LinkedHashMap();
        out.put("scope", session.scope);
        out.put("subscription_id", session.subscriptionId);
        out.put("expires_at", session.expiresAt);
        return sendJson(ex, 200, out);
    }

    /** DELETE /session: revokes the bearer token; 204. */
    public int logout(HttpExchange ex) throws IOException {
        Session session = authenticate(ex);
        session.revoked = true;
        sessions.remove(session.accessToken);
        ex.sendResponseHeaders(204, -1);
        return 204;
    }

    /** The subscription ids the session may see, in seed order. */
    public List<String> visibleSubscriptions(Session session) {
        List<String> ids = new ArrayList<>();
        if (session.scope.equals("subscription")) {
            ids.add(session.subscriptionId);
        } else {
            Map user = users.get(session.username);
            List owned = user == null ? new ArrayList() : list(user, "subscriptions");
            for (String id : subscriptions.keySet()) {
                if (owned.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public Map subscriptionView(String id) {
        Map status = new LinkedHashMap();
        status.put("active", Boolean.TRUE.equals(subscriptions.get(id).get("active")));
        Map out = new LinkedHashMap();
        out.put("id", id);
        out.put("status", status);
        return out;
    }

    /** GET /subscriptions?page=N: {page, subscriptions:[{id, status:{active}}], next_page}. */
    public int subscriptionList(HttpExchange ex) throws IOException {
        Session session = authenticate(ex);
        Map<String, String> query = query(ex);
        long page = 1;
        if (query.containsKey("page")) {
            try {
                page = Long.parseLong(query.get("page"));
            } catch (NumberFormatException e) {
                page = 0;
            }
        }
        if (page < 1) {
            throw new Failure(400, "invalid_request", "page must be an integer >= 1");
        }
        long size = num(seed, "subscriptions_page_size");
        List<String> ids = visibleSubscriptions(session);
        List items = new ArrayList();
        long from = (page - 1) * size;
        for (long i = from; i < Math.min(ids.size(), from + size); i++) {
            items.add(subscriptionView(ids.get((int) i)));
        }
        Map out = new LinkedHashMap();
        out.put("page", page);
        out.put("subscriptions", items);
        out.put("next_page", from + size < ids.size() ? (Object) (page + 1) : null);
        return sendJson(ex, 200, out);
    }

    /**
     * GET /subscriptions/{id}/connections?server_id=&view=status|selected&rotate=&entry_node_id=.
     * Always {subscription, selected_server_available, suggested_server_id,
     * selected_config_revision}; views other than "status" add connections (every server of an
     * active subscription, none for an inactive one). The selected server is available when the
     * subscription is active and lists it. Suggested: the selected server when available, else
     * the first available one (rotate=true: the first after the selected server in seed order,
     * wrapping), else null. entry_node_id is checked for form only.
     */
    public int connections(HttpExchange ex, String subscriptionId) throws IOException {
        Session session = authenticate(ex);
        Map<String, String> query = query(ex);
        if (!subscriptions.containsKey(subscriptionId)) {
            throw new Failure(404, "unknown_subscription", "no such subscription");
        }
        if (!visibleSubscriptions(session).contains(subscriptionId)) {
            throw new Failure(403, "forbidden", "subscription not allowed for this session");
        }
        String view = query.get("view");
        if (view != null && !view.equals("status") && !view.equals("selected")) {
            throw new Failure(400, "invalid_request", "view must be status or selected");
        }
        String rotateText = query.get("rotate");
        if (rotateText != null && !rotateText.equals("true") && !rotateText.equals("false")) {
            throw new Failure(400, "invalid_request", "rotate must be true or false");
        }
        boolean rotate = "true".equals(rotateText);
        String serverId = query.get("server_id");
        String entryNodeId = query.get("entry_node_id");
        if ((serverId != null && !ID_PATTERN.matcher(serverId).matches()) || (entryNodeId != null && !ID_PATTERN.matcher(entryNodeId).matches())) {
            throw new Failure(400, "invalid_request", "malformed server_id or entry_node_id");
        }
        Map sub = subscriptions.get(subscriptionId);
        boolean active = Boolean.TRUE.equals(sub.get("active"));
        List<String> available = new ArrayList<>();
        if (active) {
            for (String id : servers.keySet()) {
                if (list(sub, "servers").contains(id)) {
                    available.add(id);
                }
            }
        }
        boolean selectedAvailable = serverId != null && available.contains(serverId);
        String suggested = null;
        if (selectedAvailable) {
            suggested = serverId;
        } else if (!available.isEmpty()) {
            suggested = available.get(0);
            if (rotate && serverId != null) {
                List<String> order = new ArrayList<>(servers.keySet());
                int start = order.indexOf(serverId);
                for (int step = 1; start >= 0 && step <= order.size(); step++) {
                    String candidate = order.get((start + step) % order.size());
                    if (available.contains(candidate)) {
                        suggested = candidate;
                        break;
                    }
                }
            }
        }
        Map out = new LinkedHashMap();
        out.put("subscription", subscriptionView(subscriptionId));
        if (!"status".equals(view)) {
            List list = new ArrayList();
            for (String id : available) {
                list.add(servers.get(id));
            }
            out.put("connections", list);
        }
        out.put("selected_server_available", selectedAvailable);
        out.put("suggested_server_id", suggested);
        out.put("selected_config_revision", selectedAvailable ? servers.get(serverId).get("config_revision") : null);
        return sendJson(ex, 200, out);
    }

    // ---------------------------------------------------------------- bootstrap and release

    /**
     * GET /bootstrap (no auth needed): {version_policy:{minimum_build}, connection_policy:{…}}; a
     * seed without connection_policy leaves it out, so the app uses its cached policy.
     */
    public int bootstrap(HttpExchange ex) throws IOException {
        Map versionPolicy = new LinkedHashMap();
        versionPolicy.put("minimum_build", map(seed, "version_policy").get("minimum_build"));
        Map out = new LinkedHashMap();
        out.put("version_policy", versionPolicy);
        if (seed.get("connection_policy") == null) {
            return sendJson(ex, 200, out);
        }
        Map policy = map(seed, "connection_policy");
        long now = now();
        Map connectionPolicy = new LinkedHashMap();
        connectionPolicy.put("schema_version", 1L);
        connectionPolicy.put("version", policy.get("version"));
        connectionPolicy.put("issued_at", now);
        connectionPolicy.put("expires_at", now + Math.min(86400, num(policy, "lifetime_seconds")));
        connectionPolicy.put("dns", policy.get("dns"));
        connectionPolicy.put("routing", policy.get("routing"));
        out.put("connection_policy", connectionPolicy);
        return sendJson(ex, 200, out);
    }

    /** GET /releases/android/manifest: exactly build, version, minimum, url, sha256, size, expires. */
    public int manifest(HttpExchange ex) throws IOException {
        Map release = map(seed, "release");
        Map out = new LinkedHashMap();
        out.put("build", release.get("build"));
        out.put("version", release.get("version"));
        out.put("minimum", release.get("minimum"));
        out.put("url", "https://panel.example" + str(release, "path"));
        out.put("sha256", release.get("sha256") != null ? release.get("sha256") : apkSha256);
        out.put("size", (long) apk.length);
        out.put("expires", now() + num(release, "manifest_lifetime_seconds"));
        return sendJson(ex, 200, out);
    }

    /** Deterministic stand-in APK bytes: a SHA-256 counter stream keyed by the version. */
    public static byte[] generatedApk(int size, String version) {
        byte[] out = new byte[size];
        int off = 0;
        for (long counter = 0; off < size; counter++) {
            byte[] block = sha256(("panel-stand-in-apk:" + version + ":" + counter).getBytes(StandardCharsets.UTF_8));
            int n = Math.min(block.length, size - off);
            System.arraycopy(block, 0, out, off, n);
            off += n;
        }
        return out;
    }

    // ---------------------------------------------------------------- request and response helpers

    /** The request body as a JSON object; requires a JSON content type. Chunked bodies arrive decoded. */
    public static Map jsonBody(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("application/json")) {
            throw new Failure(415, "unsupported_media_type", "body must be application/json");
        }
        byte[] bytes = ex.getRequestBody().readAllBytes();
        Object value;
        try {
            value = Json.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "invalid_json", e.getMessage());
        }
        if (!(value instanceof Map)) {
            throw new Failure(400, "invalid_json", "body must be a JSON object");
        }
        return (Map) value;
    }

    public static String requireText(Map body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new Failure(400, "invalid_request", key + " must be a non-empty string");
        }
        return (String) value;
    }

    public static Map requireDevice(Map body) {
        Object device = body.get("device");
        if (!(device instanceof Map)) {
            throw new Failure(400, "invalid_request", "device must be an object");
        }
        return (Map) device;
    }

    /** The decoded query parameters; a repeated key is a 400. */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            if (out.put(key, value) != null) {
                throw new Failure(400, "invalid_request", "repeated query parameter " + key);
            }
        }
        return out;
    }

    public static int sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", JSON_TYPE);
        headers.set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    public static long now() {
        return Instant.now().getEpochSecond();
    }

    public static String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return base64Url(data);
    }

    public static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    public static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- seed access

    /** Replaces "${PORT}" in the seed: a string equal to it becomes the integer port, others get the text. */
    public static Object fillPort(Object value, int port) {
        if (value instanceof String) {
            String text = (String) value;
            return text.equals("${PORT}") ? (Object) (long) port : text.replace("${PORT}", Integer.toString(port));
        }
        if (value instanceof Map) {
            Map out = new LinkedHashMap();
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                out.put(e.getKey(), fillPort(e.getValue(), port));
            }
            return out;
        }
        if (value instanceof List) {
            List out = new ArrayList();
            for (Object item : (List) value) {
                out.add(fillPort(item, port));
            }
            return out;
        }
        return value;
    }

    public static Map map(Map from, String key) {
        Object value = from.get(key);
        if (!(value instanceof Map)) {
            throw new IllegalStateException("seed: " + key + " must be an object");
        }
        return (Map) value;
    }

    public static List list(Map from, String key) {
        Object value = from.get(key);
        if (!(value instanceof List)) {
            throw new IllegalStateException("seed: " + key + " must be an array");
        }
        return (List) value;
    }

    public static String str(Map from, String key) {
        Object value = from.get(key);
        if (!(value instanceof String)) {
            throw new IllegalStateException("seed: " + key + " must be a string");
        }
        return (String) value;
    }

    public static long num(Map from, String key) {
        Object value = from.get(key);
        if (!(value instanceof Long)) {
            throw new IllegalStateException("seed: " + key + " must be an integer");
        }
        return (Long) value;
    }

    // ---------------------------------------------------------------- JSON

    /**
     * Minimal JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, integers
     * Longs, other numbers Doubles, null is Java null.
     */
    public static final class Json {
        public final String text;
        public int pos;

        public Json(String text) {
            this.text = text;
        }

        public static Object parse(String text) {
            Json reader = new Json(text);
            reader.skipSpace();
            Object value = reader.value();
            reader.skipSpace();
            if (reader.pos != text.length()) {
                throw reader.error("trailing text");
            }
            return value;
        }

        public IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON " + message + " at offset " + pos);
        }

        public void skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        public Object value() {
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return number();
                    }
                    throw error("unexpected character '" + c + "'");
            }
        }

        public Object literal(String word, Object value) {
            if (!text.startsWith(word, pos)) {
                throw error("bad literal");
            }
            pos += word.length();
            return value;
        }

        public Map object() {
            Map out = new LinkedHashMap();
            pos++;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return out;
            }
            while (true) {
                skipSpace();
                if (pos >= text.length() || text.charAt(pos) != '"') {
                    throw error("expected a key");
                }
                String key = string();
                skipSpace();
                expect(':');
                skipSpace();
                if (out.containsKey(key)) {
                    throw error("duplicate key " + key);
                }
                out.put(key, value());
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect('}');
                return out;
            }
        }

        public List array() {
            List out = new ArrayList();
            pos++;
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return out;
            }
            while (true) {
                skipSpace();
                out.add(value());
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect(']');
                return out;
            }
        }

        public void expect(char c) {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw error("expected '" + c + "'");
            }
            pos++;
        }

        public String string() {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c < 0x20) {
                    throw error("control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("unterminated escape");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw error("short \\u escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("bad escape");
                }
            }
        }

        public Object number() {
            int start = pos;
            if (text.charAt(pos) == '-') {
                pos++;
            }
            boolean integral = true;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c >= '0' && c <= '9') {
                    pos++;
                } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                    integral = false;
                    pos++;
                } else {
                    break;
                }
            }
            String number = text.substring(start, pos);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw error("bad number " + number);
            }
            if (integral) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    // Out of long range: kept as a double.
                }
            }
            return Double.parseDouble(number);
        }

        public static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        public static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                quote(sb, (String) value);
            } else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
                sb.append(value);
            } else if (value instanceof Double) {
                double d = (Double) value;
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    throw new IllegalArgumentException("JSON cannot hold " + d);
                }
                sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Object entry : ((Map) value).entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, item);
                }
                sb.append(']');
            } else {
                throw new IllegalArgumentException("not a JSON value: " + value.getClass());
            }
        }

        public static void quote(StringBuilder sb, String text) {
            sb.append('"');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
