/*
 * Replacement for the config server (updateserver) and the app store API that the installer
 * reaches; the real servers can't be had here. A small HTTPS server on loopback, built on the
 * JDK's own com.sun.net.httpserver, that computes every answer from the files in a folder:
 *
 *   data/<name>/<ver>/<fileId>      a file the config server publishes under <name> (a query, as in
 *                                   "<name>?helmetType=halliday", is part of the name); the highest
 *                                   numeric <ver> is the current one; a file "signature" beside
 *                                   it, if there, holds the signature as it was published
 *   apps/<pkgName>/<appName>_<version>_<versionCode>.apk
 *                                   an apk the store offers; the highest versionCode wins
 *
 *   POST /servicesupport/updateserver/data/<name>  [{"ver","signature","fileId","downloadUrl"}],
 *        the signature being upper-case hex SHA-256 of the file bytes followed by ver
 *   POST /hwmarket/api/storeApis (form field packageName)
 *        {"rtnCode":"0","app":{name,pkgName,version,versionCode,url,size,sha256}}, or rtnCode "1"
 *   GET  /files/<path below the folder>  the file, with Content-Length; "Range: bytes=n-" gives 206
 *
 * Its TLS key comes from JSSE's default context, that is from javax.net.ssl.keyStore; a client
 * trusts it through javax.net.ssl.trustStore (the build makes both, see pom.xml).
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
    private static final String DATA_PATH = "/servicesupport/updateserver/data/";

    private static final String STORE_PATH = "/hwmarket/api/storeApis";

    private static final String FILES_PATH = "/files/";

    private static final String SIGNATURE = "signature";

    private final File mRoot;

    private final HttpsServer mServer;

    private UpdateServer(File root, int port) throws IOException, GeneralSecurityException {
        mRoot = root;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts serving the folder on this port of the loopback address; port 0 takes a free one.
     */
    public static UpdateServer start(File root, int port) throws IOException, GeneralSecurityException {
        return new UpdateServer(root, port);
    }

    /**
     * Where the server answers, e.g. https://localhost:8443.
     */
    public String baseUrl() {
        return "https://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.startsWith(DATA_PATH)) {
                String query = exchange.getRequestURI().getRawQuery();
                String name = path.substring(DATA_PATH.length()) + (query == null ? "" : "?" + query);
                answerFileInfo(exchange, name);
            } else if ("POST".equals(method) && path.equals(STORE_PATH)) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answerAppInfo(exchange, formField(form, "packageName"));
            } else if ("GET".equals(method) && path.startsWith(FILES_PATH)) {
                serveFile(exchange, new File(mRoot, path.substring(FILES_PATH.length())));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException | GeneralSecurityException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void answerFileInfo(HttpExchange exchange, String name)
            throws IOException, JSONException, GeneralSecurityException {
        File[] versions = new File(new File(mRoot, "data"), name).listFiles(
                file -> file.isDirectory() && file.getName().matches("\\d+"));
        Optional<File> current = versions == null ? Optional.empty()
                : Arrays.stream(versions).max(Comparator.comparingLong(file -> Long.parseLong(file.getName())));
        File[] files = current.map(dir -> dir.listFiles(file -> !SIGNATURE.equals(file.getName())))
                .orElse(new File[0]);
        if (files.length == 0) {
            send(exchange, 404, new byte[0]);
            return;
        }
        File file = files[0];
        String ver = current.get().getName();
        File published = new File(current.get(), SIGNATURE);
        String signature;
        if (published.isFile()) {
            signature = new String(Files.readAllBytes(published.toPath()), StandardCharsets.UTF_8).trim();
        } else {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Files.readAllBytes(file.toPath()));
            digest.update(ver.getBytes(StandardCharsets.UTF_8));
            signature = hex(digest.digest());
        }
        JSONObject info = new JSONObject()
                .put("ver", ver)
                .put("signature", signature)
                .put("fileId", file.getName())
                .put("downloadUrl", fileUrl(file));
        sendJson(exchange, new JSONArray().put(info).toString());
    }

    private void answerAppInfo(HttpExchange exchange, String packageName)
            throws IOException, JSONException, GeneralSecurityException {
        File[] apks = packageName == null ? null
                : new File(new File(mRoot, "apps"), packageName).listFiles(
                        file -> file.getName().matches(".+_.+_\\d+\\.apk"));
        if (apks == null || apks.length == 0) {
            sendJson(exchange, new JSONObject().put("rtnCode", "1").toString());
            return;
        }
        File apk = Arrays.stream(apks).max(Comparator.comparingInt(file -> Integer.parseInt(nameParts(file)[2])))
                .get();
        String[] parts = nameParts(apk);
        JSONObject app = new JSONObject()
                .put("name", parts[0])
                .put("pkgName", packageName)
                .put("version", parts[1])
                .put("versionCode", Integer.parseInt(parts[2]))
                .put("url", fileUrl(apk))
                .put("size", String.valueOf(apk.length()))
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))));
        sendJson(exchange, new JSONObject().put("rtnCode", "0").put("app", app).toString());
    }

    /**
     * "<appName>_<version>_<versionCode>.apk" as {appName, version, versionCode}; the app name may
     * hold "_" itself.
     */
    private static String[] nameParts(File apk) {
        String base = apk.getName().substring(0, apk.getName().length() - ".apk".length());
        int codeAt = base.lastIndexOf('_');
        int versionAt = base.lastIndexOf('_', codeAt - 1);
        return new String[] {base.substring(0, versionAt), base.substring(versionAt + 1, codeAt),
            base.substring(codeAt + 1)};
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=n- is honored; a bounded range such as bytes=0-99, or
        // several ranges, falls through and gets the whole file with 200, which HTTP lets a server
        // do in place of 206.
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            if (from >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length));
            return;
        }
        send(exchange, 200, bytes);
    }

    private String fileUrl(File file) throws IOException {
        String relative = mRoot.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString();
        return baseUrl() + FILES_PATH + relative.replace(File.separatorChar, '/').replace("?", "%3F");
    }

    private static String formField(String form, String field) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return fields.get(field);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
