package stubapi;

import com.code.cardvpn.config.ConfigCodec;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CardVPN backend API (not part of this repository): a small HTTP server on
 * loopback that answers the app's http.HttpClient. Request bodies and replies are JSON encoded with
 * ConfigCodec, as the app sends and reads them. It issues tokens and answers 40017 (in each reply
 * module's status field) to a missing or unknown Authorization token, serves the product config,
 * ad list, node list, node configs and geo info from the JSON files in its data dir (System
 * property stubapi.data, default stubs/stubapi/data), and keeps connect reports, feedback, GA ids and
 * ad logs in memory. Each request is printed as "METHOD path httpCode status".
 *
 * Run: java -cp target/classes:gson.jar stubapi.ApiServer [port] (port also from the System
 * property stubapi.port, default 8765).
 */
public class ApiServer {

    interface Handler {
        JsonObject reply(JsonObject request) throws IOException;
    }

    private final HttpServer server;
    private final Path data = Paths.get(System.getProperty("stubapi.data", "stubs/stubapi/data"));
    private final ConfigCodec codec = new ConfigCodec();
    private final Gson gson = new Gson();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> logs = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        open("/system/opensite/app/versions1.0/accessToken", null, null, this::token);
        open("/internet/dotcloud/apps/v1/productconfig", "turnBack", "explanatoryNote", this::product);
        open("/central/dotcloud/appliance/versions1/adlisting", "condition", "notes", this::ads);
        open("/middle/paas/app/versions1/nodalpoint/getlisting", "ment", "footNote", this::nodes);
        open("/middle/paas/app/versions1/nodalpoint/getconfig", "turnBack", "annotate", this::nodeConfig);
        open("/middle/paas/app/versions1/nodalpoint/report", "ship", "explain", r -> stored("report", r));
        open("/middleground/platform/app/version1/geoInfoIp/getConfiguration", "state", "message", this::geo);
        open("/system/openapi/app/edition1.0/subscriber/log", "ship", "explain", r -> stored("log", r));
        open("/internet/pop/handset/versions1/IPAddress/adsWorth", "ship", "gloss", this::adsWorth);
        open("/system/openapi/app/edition1.0/subscriber/feedback", "state", "explanatoryNote", this::feedback);
        open("/system/openapi/app/edition1.0/subscriber/gaid", "ship", "explain", r -> stored("gaId", r));
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubapi.port", 8765);
        ApiServer api = start(port);
        System.out.println("stub API on http://127.0.0.1:" + api.port() + "/ data " + api.data.toAbsolutePath());
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * What the server kept, oldest first: the decoded request JSON for "token", "report", "log",
     * "adsWorth", "feedback" and "gaId", and the printed line of every request for "requests".
     */
    public List<String> log(String kind) {
        return new ArrayList<>(logs.getOrDefault(kind, Collections.emptyList()));
    }

    private void keep(String kind, String text) {
        logs.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>())).add(text);
    }

    /**
     * Serves one path. Endpoints with a status field first check the token: without a known one
     * they answer 40017 in that field.
     */
    private void open(String path, String statusField, String messageField, Handler handler) {
        server.createContext(path, exchange -> {
            int code = 200;
            String body;
            String state = "";
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    code = 404;
                    body = "no such path";
                } else {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    JsonElement parsed = JsonParser.parseString(codec.decode(text));
                    JsonObject request = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
                    String token = exchange.getRequestHeaders().getFirst("Authorization");
                    JsonObject reply;
                    if (statusField != null && (token == null || !tokens.contains(token))) {
                        reply = new JsonObject();
                        reply.addProperty(statusField, 40017);
                        reply.addProperty(messageField, token == null ? "token missing" : "token unknown");
                    } else {
                        reply = handler.reply(request);
                    }
                    state = String.valueOf(reply.get(statusField != null ? statusField : "state"));
                    body = codec.encode(gson.toJson(reply));
                }
            } catch (Exception e) {
                code = 500;
                body = e.toString();
            }
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + code + " " + state;
            keep("requests", line);
            System.out.println(line);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private JsonElement read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(file)));
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject status(String field, int code, String messageField, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty(field, code);
        reply.addProperty(messageField, message);
        return reply;
    }

    /** TokenModule: a new token for a request naming its app and device. */
    private JsonObject token(JsonObject request) {
        if (text(request, "appId").isEmpty() || text(request, "deviceId").isEmpty()) {
            return status("state", 40001, "gloss", "appId and deviceId are required");
        }
        keep("token", request.toString());
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject news = new JsonObject();
        news.addProperty("dailyRecordId", UUID.randomUUID().toString());
        news.addProperty("distributeType", "Authorization");
        news.addProperty("lapseTime", System.currentTimeMillis());
        news.addProperty("secretKey", token);
        JsonObject reply = status("state", 200, "gloss", "ok");
        reply.add("news", news);
        return reply;
    }

    /** ProductModule: the config in product.json. */
    private JsonObject product(JsonObject request) throws IOException {
        JsonObject reply = status("turnBack", 200, "explanatoryNote", "ok");
        reply.add("dataInfo", read("product.json"));
        return reply;
    }

    /** AdModule: the ads of ads.json for the request's softwareKey and platform (adPallet). */
    private JsonObject ads(JsonObject request) throws IOException {
        String app = text(request, "softwareKey");
        String platform = request.has("adPallet") ? text(request, "adPallet") : "0";
        JsonArray list = new JsonArray();
        for (JsonElement e : read("ads.json").getAsJsonArray()) {
            JsonObject ad = e.getAsJsonObject();
            if (app.equals(text(ad, "softwareKey")) && platform.equals(text(ad, "platform"))) {
                list.add(ad);
            }
        }
        JsonObject reply = status("condition", 200, "notes", list.size() + " ads");
        reply.add("data", list);
        return reply;
    }

    /** NodeModule: every node of nodes.json as an Information. */
    private JsonObject nodes(JsonObject request) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : read("nodes.json").getAsJsonArray()) {
            JsonObject node = e.getAsJsonObject();
            JsonObject title = new JsonObject();
            title.addProperty("en", text(node, "title"));
            JsonObject info = new JsonObject();
            info.addProperty("enReadyDefinition", text(node, "country"));
            info.addProperty("evidenceId", node.get("evidenceId").getAsLong());
            info.add("laterPeriods", new JsonArray());
            info.addProperty("logId", UUID.randomUUID().toString());
            info.addProperty("nodeIp", text(node, "ip"));
            info.add("nodeTitle", title);
            info.addProperty("trueVip", node.get("vip").getAsInt());
            list.add(info);
        }
        JsonObject reply = status("ment", 200, "footNote", list.size() + " nodes");
        reply.add("information", list);
        return reply;
    }

    /**
     * NodeInfoModule: the OpenVPN config of the node whose evidenceId is packingNum; an unknown or
     * refused node gets a non-200 turnBack.
     */
    private JsonObject nodeConfig(JsonObject request) throws IOException {
        String id = text(request, "packingNum");
        for (JsonElement e : read("nodes.json").getAsJsonArray()) {
            JsonObject node = e.getAsJsonObject();
            if (!text(node, "evidenceId").equals(id)) continue;
            if (node.get("refused").getAsBoolean()) {
                return status("turnBack", 40003, "annotate", "node " + id + " refuses connections");
            }
            String config = "client\nremote " + text(node, "ip") + " " + text(node, "port")
                    + "\ndev tun\nproto " + text(node, "proto")
                    + "\nexplicit-exit-notify 1\nnobind\npersist-key\npersist-tun\nverb 3\n";
            JsonObject news = new JsonObject();
            news.addProperty("betterParam", text(node, "title"));
            news.addProperty("clientBase", config);
            news.addProperty("dealType", text(node, "proto"));
            news.addProperty("netUsage", "0");
            news.addProperty("serverNum", text(node, "serverNum"));
            news.addProperty("unitForm", "MB");
            JsonObject reply = status("turnBack", 200, "annotate", "ok");
            reply.add("news", news);
            return reply;
        }
        return status("turnBack", 40004, "annotate", "unknown node " + id);
    }

    /** LocalModule: where the address zoneAddress is, from geo.json. */
    private JsonObject geo(JsonObject request) throws IOException {
        String ip = text(request, "zoneAddress");
        JsonElement found = read("geo.json").getAsJsonObject().get(ip);
        if (found == null) {
            return status("state", 40004, "message", "unknown address " + ip);
        }
        JsonObject place = found.getAsJsonObject();
        JsonObject news = new JsonObject();
        news.addProperty("analysisId", UUID.randomUUID().toString());
        news.addProperty("dishOutMold", text(place, "dishOutMold"));
        news.addProperty("leftSides", text(place, "leftSides"));
        news.addProperty("level", text(place, "level"));
        news.addProperty("nationality", text(place, "nationality"));
        news.addProperty("nationalityCode", text(place, "nationalityCode"));
        news.addProperty("pip", ip);
        news.addProperty("times", ZonedDateTime.now(ZoneId.of(text(place, "timeZone")))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        news.addProperty("zoneAddress", ip);
        news.addProperty("urTown", text(place, "urTown"));
        news.addProperty("dryLand", text(place, "dryLand"));
        JsonObject reply = status("state", 200, "message", "ok");
        reply.add("news", news);
        return reply;
    }

    /** UserModule / VpnModule: the request is kept under kind. */
    private JsonObject stored(String kind, JsonObject request) {
        keep(kind, request.toString());
        JsonObject detail = new JsonObject();
        detail.addProperty("retCode", "0");
        detail.addProperty("translateId", kind + "-" + log(kind).size());
        JsonObject reply = status("ship", 200, "explain", "ok");
        reply.add("detail", detail);
        return reply;
    }

    /** AdValueModule: the ad value is kept. */
    private JsonObject adsWorth(JsonObject request) {
        keep("adsWorth", request.toString());
        JsonObject news = new JsonObject();
        news.addProperty("dispenseNum", String.valueOf(log("adsWorth").size()));
        news.addProperty("encoded", text(request, "advertisingValue"));
        news.addProperty("journalType", "adsWorth");
        JsonObject reply = status("ship", 200, "gloss", "ok");
        reply.add("news", news);
        return reply;
    }

    /** FeedModule: the feedback is kept. */
    private JsonObject feedback(JsonObject request) {
        keep("feedback", request.toString());
        JsonObject intel = new JsonObject();
        intel.addProperty("dailyRecordId", "feedback-" + log("feedback").size());
        intel.addProperty("interpretNames", "feedback");
        JsonObject reply = status("state", 200, "explanatoryNote", "ok");
        reply.add("intel", intel);
        return reply;
    }
}
