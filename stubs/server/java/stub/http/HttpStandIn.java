/*
 * Stand-in for the app's HTTP JSON server (URLConst.API's mobile_api.php, and get_region.php), which
 * can't be had, and for its chat picture upload and the server that serves those pictures. It listens on 127.0.0.1, HTTPS on 443 and HTTP on 80 (-Dstandin.https.port and
 * -Dstandin.http.port move them), with the key from -Dstandin.keystore. It decodes the Base64
 * "param" the app sends (in the query or as a POST form field), runs the command its "cmd" names on
 * the state that stubs/server/seed.json seeds, and answers with the JSON the calling code parses.
 * Other paths are served from the placeholder pictures in stubs/server/files (the seed's img addresses).
 */
package stub.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.braderix.mira.RtmpStandIn;

import stub.rcshow.Server;

public final class HttpStandIn {
    /** mobile_api.php's commands, by the "cmd" they answer. */
    static final Map<String, Command> COMMANDS = new HashMap<String, Command>();
    private static boolean started;
    /** The files served by their path: "files" beside the seed file. */
    private static final File FILES = new File(new File(System.getProperty(Server.SEED_PROPERTY, "stubs/server/seed.json"))
            .getAbsoluteFile().getParentFile(), "files");

    static {
        COMMANDS.put("PSendDeviceInfo", Accounts::sendDeviceInfo);
        COMMANDS.put("PGetAdPopup", Accounts::adPopup);
        COMMANDS.put("PGetAdInfo", Accounts::launchAd);
        COMMANDS.put("PGetAppVersionNew", Accounts::appVersion);
        COMMANDS.put("PGetBaseInfo", Accounts::baseInfo);
        COMMANDS.put("PSetBaseInfo", Accounts::setBaseInfo);
        COMMANDS.put("PRcAccountRegister", Accounts::register);
        COMMANDS.put("PBindPlatformLogin", Accounts::platformLogin);
        COMMANDS.put("PFBBindRcAccount", Accounts::bindRcAccount);
        COMMANDS.put("PGetPhoneVerifyCode", p -> Accounts.verifyCode(p, "register"));
        COMMANDS.put("PGetPhoneBindVerifyCode", p -> Accounts.verifyCode(p, "bind"));
        COMMANDS.put("PGetPasswordVerifyCode", p -> Accounts.verifyCode(p, "password"));
        COMMANDS.put("PGetPassword", Accounts::resetPassword);
        COMMANDS.put("PGetAutoRegister", Accounts::autoRegister);
        COMMANDS.put("PGetPlatformBindInfo", Accounts::platformBindInfo);
        COMMANDS.put("PUploadException", Accounts::uploadLog);
        Families.register(COMMANDS);
        Payments.register(COMMANDS);
        Rooms.register(COMMANDS);
        Screens.register(COMMANDS);
        Lists.register(COMMANDS);
    }

    /** One command: the decoded parameters in, the reply out. */
    interface Command {
        JSONObject run(Map<String, String> p) throws Exception;
    }

    /** A refusal that reaches the caller as {"result": code, "data": {"error": ...}}. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private HttpStandIn() {
    }

    /** Starts both servers once per JVM; they run on their own (non-daemon) dispatcher threads. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            InetAddress host = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(host, Integer.getInteger("standin.https.port", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("standin.http.port", 80)), 0);
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", HttpStandIn::handle);
                server.start();
            }
            RtmpStandIn.start();
        } catch (Exception e) {
            throw new IllegalStateException("HTTP stand-in", e);
        }
        started = true;
    }

    /**
     * The bytes of the file part of the multipart request being answered (commands run one at a
     * time, under data()'s lock); null when it sent no file or an empty one.
     */
    static byte[] upload;

    /** For the start command: the servers' threads keep the process up. */
    public static void main(String[] args) {
        start();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange ex) throws IOException {
        // the pictures that the seed's addresses name: placeholder files kept with the seed
        File placeholder = new File(FILES, ex.getRequestURI().getPath());
        if (placeholder.isFile() && placeholder.getCanonicalPath().startsWith(FILES.getCanonicalPath() + File.separator)) {
            byte[] bytes = Files.readAllBytes(placeholder.toPath());
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        int status = 200;
        JSONObject answer = null;
        byte[] file = null;
        try {
            Map<String, String> form = form(ex.getRequestURI().getRawQuery());
            byte[] uploaded = null;
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/form-data")) {
                    uploaded = filePart(body, type.substring(type.indexOf("boundary=") + 9));
                } else {
                    form.putAll(form(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                }
            }
            String path = ex.getRequestURI().getPath();
            synchronized (data()) {
                if (path.endsWith("/mobile_api.php")) {
                    upload = uploaded;
                    answer = api(form.get("param"));
                    upload = null;
                } else if (path.endsWith("/get_region.php")) {
                    answer = Accounts.region(form, ex.getRemoteAddress().getAddress().getHostAddress());
                } else if (path.endsWith("/nads/api/get_sess_sorts.php")) {
                    answer = Rooms.hotSessions(form);
                } else if (path.endsWith("/user/uploadchatimg.php")) {
                    answer = Lists.chatImage(form, readAll(ex.getRequestBody())); // a PUT: its body is the picture
                } else if (path.startsWith("/chat/") || path.startsWith("/photo/") || path.startsWith("/avatar/")) { // chat pictures, album photos, avatars
                    file = Lists.chatImageFile(path);
                } else if (path.endsWith("/index.php") && "appCheck".equals(form.get("method"))) {
                    answer = Screens.appCheck(form);
                }
            }
            if (answer == null && file == null) {
                status = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        // HttpJsonClient reads the body in the platform charset, so the reply is kept ASCII.
        StringBuilder json = new StringBuilder();
        for (char c : answer == null ? new char[0] : answer.toString().toCharArray()) {
            json.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] body = file != null ? file : json.toString().getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", file != null ? "image/jpeg" : "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the command of one Base64 param. The app appends it to the URL unescaped, so a '+' that
     * the form decoding turned into a space is put back. Unknown commands give null (404).
     */
    static JSONObject api(String param) throws Exception {
        Map<String, String> p;
        try {
            p = params(new String(Base64.getMimeDecoder().decode(param.replace(' ', '+')), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return fail(1004, "params illegal");
        }
        Command command = COMMANDS.get(p.get("cmd"));
        if (command == null) {
            return null;
        }
        try {
            return command.run(p);
        } catch (Failure f) {
            return fail(f.code, f.getMessage());
        }
    }

    /** An HTTP query or form body; values are URL-decoded. */
    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /**
     * The decoded param, as HttpUtil.addParam builds it: "name=value" pairs whose values are not
     * escaped, so a value keeps any '&' that is not followed by another "name=". A repeated name
     * keeps its last value.
     */
    static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : s.split("&(?=\\w+=)")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /** The content of the first part of a multipart body that carries a filename; null when none or empty. */
    private static byte[] filePart(String body, String boundary) {
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start > 0 && part.substring(0, start).contains("filename=")) {
                String content = part.substring(start + 4).replaceFirst("\r\n$", "");
                return content.isEmpty() ? null : content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("result", 0).putOpt("data", data);
    }

    static JSONObject fail(int code, String error) throws JSONException {
        return new JSONObject().put("result", code).put("data", new JSONObject().put("error", error));
    }

    /**
     * The server's state, shared with the native stand-in (stub.rcshow.Server): read once from the
     * seed file, then changed by the requests. A user's "token" is the one its last login got.
     */
    public static JSONObject data() {
        return Server.data();
    }

    static JSONArray list(String key) throws JSONException {
        JSONArray list = data().optJSONArray(key);
        if (list == null) {
            data().put(key, list = new JSONArray());
        }
        return list;
    }

    /** The first object of a top-level list whose key equals value (compared as text), or null. */
    static JSONObject find(String list, String key, Object value) throws JSONException {
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && String.valueOf(o.get(key)).equalsIgnoreCase(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Lower-case hex MD5 of the text's ISO-8859-1 bytes (the bytes as the text holds them). */
    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
