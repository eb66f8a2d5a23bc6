/*
 * Stand-in for the customer's access server, which can't be had here: a small working server on
 * 127.0.0.1 that keeps real state (users, sites, assets, locks, keys, check-ins, references),
 * starts from the seed file stubs/server/seed.json, and answers each service the app calls as
 * its protocol says: one JSON object POSTed to /<service>, one JSON object back.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AccessServer {

    /** One service: the request's JSON object in, the answer out. */
    public interface Service {
        JSONObject handle(JSONObject request) throws Exception;
    }

    public static final String SEED = "stubs/server/seed.json";

    /** The whole state: the seed's users, sites (with assets and locks) and settings, as changed. */
    public final JSONObject state;
    /** Every request the server took, with its service under "Service", oldest first. */
    public final List<JSONObject> requests = new ArrayList<>();
    final Map<String, Service> services = new HashMap<>();
    final HttpServer httpServer;

    public AccessServer(int port) throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        UserServices.register(this);
        SiteServices.register(this);
        LockServices.register(this);
        AdminServices.register(this);
        KeyServices.register(this);
        KeySiteServices.register(this);
        AuthServices.register(this);
        ImageServices.register(this);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::exchange);
        httpServer.setExecutor(Executors.newSingleThreadExecutor());
    }

    /** Starts on the given port (0: any free one) of 127.0.0.1. */
    public static AccessServer start(int port) throws Exception {
        AccessServer server = new AccessServer(port);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The address the app's server field takes, e.g. "http://127.0.0.1:8731/". */
    public String address() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
    }

    public void add(String name, Service service) {
        services.put(name, service);
    }

    /** The last request made to the service, or null. */
    public synchronized JSONObject lastRequest(String service) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (service.equals(requests.get(i).optString("Service"))) {
                return requests.get(i);
            }
        }
        return null;
    }

    void exchange(HttpExchange exchange) {
        int status = 200;
        JSONObject answer;
        try {
            String name = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            request.put("Service", name);
            Service service = services.get(name);
            synchronized (this) {
                requests.add(request);
                if (service == null) {
                    status = 404;
                    answer = new JSONObject().put("Result", 404).put("RequestResult", 404);
                } else {
                    answer = service.handle(request);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
        }
        try {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    // ---- state lookups the services share ----

    /** The user the request's IMEI names, or null. */
    public JSONObject user(JSONObject request) throws Exception {
        return find(state.getJSONArray("users"), "IMEI", request.optString("IMEI"));
    }

    /** The site with the id, any case, or null. */
    public JSONObject site(String siteId) throws Exception {
        JSONArray sites = state.getJSONArray("sites");
        for (int i = 0; i < sites.length(); i++) {
            if (sites.getJSONObject(i).getString("SiteId").equalsIgnoreCase(siteId == null ? "" : siteId.trim())) {
                return sites.getJSONObject(i);
            }
        }
        return null;
    }

    /** The first object of the array whose field has the value (compared as text), or null. */
    public static JSONObject find(JSONArray array, String field, Object value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.has(field) && String.valueOf(item.get(field)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    /** An answer with the result code under the given name ("Result" or "RequestResult"). */
    public static JSONObject result(String name, int code) throws Exception {
        return new JSONObject().put(name, code);
    }
}
