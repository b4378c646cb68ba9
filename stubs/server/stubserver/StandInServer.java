/*
 * Stand-in for the department's server (FotoAppApi's endpoints on api.example) and for the update
 * file on updates.example: the JDK's HTTPS server on 127.0.0.1:443, reached through
 * -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see README). Its data (departments with
 * their PIN, trucks with their password, cases per truck, the newest version) is read from
 * stubs/server/data.json, or the file named by -Dstubserver.data, on every request; the uploads it
 * receives are kept in target/stub-uploads, or the folder named by -Dstubserver.uploads.
 * VerifyLicense stands for a licence server, so it always refuses.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String[] UPLOAD_FIELDS = {"DepartmentID", "DepartmentPIN", "UnitName", "UnitMAC",
            "ProductName", "ProductVersion", "StationID", "TruckNumber", "Password", "OrderNumber",
            "Description", "Latitude", "Longitude"};

    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts the server once; when the port is already served, that server is used. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/certs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** A refused request: its Code and Message. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject data = new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"))), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/version.json":
                    answer(exchange, 200, data.getJSONObject("update").toString());
                    return;
                case "/fotoapp/VerifyLicense":
                    answer(exchange, 200, result(-5, "The licence could not be verified."));
                    return;
                case "/fotoapp/Login":
                case "/fotoapp/GetCaseList": {
                    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    JSONObject truck = truck(data, request.opt("DepartmentID"), request.optString("DepartmentPIN"),
                            request.optString("TruckNumber"), request.optString("Password"));
                    String message = path.endsWith("Login") ? "" : truck.getJSONArray("cases").toString();
                    answer(exchange, 200, result(1, message));
                    return;
                }
                case "/fotoapp/AddFileLink":
                    addFileLink(exchange, data, body);
                    return;
                default:
                    answer(exchange, 404, text("Message", "Not found: " + path));
            }
        } catch (Refusal refusal) {
            answer(exchange, 200, result(refusal.code, refusal.getMessage()));
        } catch (Exception e) {
            answer(exchange, 500, text("data", e.toString()));
        }
    }

    private static JSONObject truck(JSONObject data, Object departmentId, String pin, String truckNumber,
                                    String password) throws Refusal, JSONException {
        JSONObject department = data.getJSONObject("departments").optJSONObject(String.valueOf(departmentId));
        if (department == null || !department.getString("pin").equals(pin)) {
            throw new Refusal(-6, "Unknown department or wrong PIN.");
        }
        JSONObject truck = department.getJSONObject("trucks").optJSONObject(truckNumber);
        if (truck == null) {
            throw new Refusal(-2, "Unknown truck.");
        }
        if (!truck.getString("password").equals(password)) {
            throw new Refusal(-1, "Wrong password.");
        }
        return truck;
    }

    private static void addFileLink(HttpExchange exchange, JSONObject data, byte[] body) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileBytes = null;
        for (String part : text.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.length() - 2);
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            if (name.equals("Bytes")) {
                fileName = attribute(headers, "filename");
                fileBytes = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (fileBytes == null || fileName == null) {
            answer(exchange, 400, text("Message", "The file part is missing."));
            return;
        }
        for (String field : UPLOAD_FIELDS) {
            if (!fields.containsKey(field)) {
                answer(exchange, 400, text("Message", "The field " + field + " is missing."));
                return;
            }
        }
        truck(data, fields.get("DepartmentID"), fields.get("DepartmentPIN"), fields.get("TruckNumber"), fields.get("Password"));

        Path uploads = Paths.get(System.getProperty("stubserver.uploads", "target/stub-uploads"));
        Files.createDirectories(uploads);
        Path file = uploads.resolve(Paths.get(fileName).getFileName());
        Files.write(file, fileBytes);
        Files.write(Paths.get(file + ".json"), new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, result(1, ""));
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int start = headers.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    /** The answer with status 200: {"data":{"Region":..,"Code":..,"Message":..}}. */
    private static String result(int code, String message) {
        return "{\"data\":{\"Region\":0,\"Code\":" + code + ",\"Message\":" + JSONObject.quote(message) + "}}";
    }

    private static String text(String key, String text) {
        return "{\"" + key + "\":" + JSONObject.quote(text) + "}";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
