// Replacement for the app's backend (the *.example hosts in stubs/hosts): HTTPS on 127.0.0.1:443, HTTP on :80.
package talvavo.server;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Starts both listeners, parses requests (lenient query, form and multipart bodies) and writes Api's answers. */
public class Server implements HttpHandler {
    static final String PASSWORD = "changeit";

    /** One parsed request: query and body parameters merged, uploaded files by field name. */
    static class Req {
        String method, host, path;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }
    }

    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Api api;

    Server(Api api) {
        this.api = api;
    }

    public static void main(String[] args) throws Exception {
        File base = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        File dir = new File(base, "target/server");
        dir.mkdirs();
        File keystore = certificate(new File(base, "stubs/hosts"), dir);
        Server handler = new Server(new Api(new File(base, "stubs/server/data.json"), dir));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", handler);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("talvavo server ready on 127.0.0.1:80 and :443");
    }

    /** Makes a self-signed key for every host in the hosts file, and a trust store holding its certificate. */
    static File certificate(File hosts, File dir) throws Exception {
        File keystore = new File(dir, "keystore.p12");
        File truststore = new File(dir, "truststore.p12");
        if (keystore.exists() && truststore.exists() && keystore.lastModified() > hosts.lastModified()) {
            return keystore;
        }
        keystore.delete();
        truststore.delete();
        StringBuilder san = new StringBuilder();
        for (String name : new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8).trim().split("\\s+")) {
            if (!name.matches("[0-9.]+")) {
                san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(name);
            }
        }
        File cert = new File(dir, "server.crt");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=talvavo replacement server", "-ext", san.toString(),
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "server", "-file", cert.getPath(),
                "-keystore", keystore.getPath(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                "-keystore", truststore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        return keystore;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + cmd);
        }
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod();
            r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            r.path = ex.getRequestURI().getRawPath();
            query(ex.getRequestURI().getRawQuery(), r.p);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), r);
            } else if (body.length > 0) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        r.p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            out = api.handle(r);
            if (out == null) {
                code = 404;
                out = Api.error("No such page: " + r.path);
            }
        } catch (Status s) {
            code = s.code;
            out = Api.error(s.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = Api.error(String.valueOf(e));
        }
        byte[] bytes;
        String type;
        if (out instanceof byte[]) {
            bytes = (byte[]) out;
            type = bytes.length > 1 && bytes[0] == (byte) 0xFF ? "image/jpeg" : "image/png";
        } else if (out instanceof JsonElement) {
            bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=UTF-8";
        } else {
            bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=UTF-8";
        }
        System.out.println(r.method + " " + r.host + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Splits on '&' and the first '=', decodes %XX only: the app sends most values unencoded, '+' included. */
    static void query(String raw, Map<String, String> into) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(percent(pair.substring(0, eq)), percent(pair.substring(eq + 1)));
            }
        }
    }

    private static String percent(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (headers.contains("filename=")) {
                r.files.put(name, content);
            } else {
                r.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
