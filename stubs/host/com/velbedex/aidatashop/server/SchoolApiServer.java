/*
 * Stand-in for the school's API server (host side, never packaged in the app): the HTTP/JSON
 * service the app's ApiService talks to (sign-in, device list, open door, change password, leave
 * application) and the file host of the face and alarm images. It runs on the JDK's HTTP server on
 * a loopback port and works over school.json beside it; the image files beside it are served by
 * their path. start() runs it once per JVM and sets the api.base.url property the app reads.
 */
package com.velbedex.aidatashop.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SchoolApiServer {
    private static SchoolApiServer running;

    private final HttpServer server;
    private final JsonObject data;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> openings = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> leaves = new CopyOnWriteArrayList<>();
    private final List<String> served = new CopyOnWriteArrayList<>();

    /** Starts the server on the first call and points api.base.url at it; later calls return it. */
    public static synchronized SchoolApiServer start() throws IOException {
        if (running == null) {
            running = new SchoolApiServer();
            System.setProperty("api.base.url", running.url());
        }
        return running;
    }

    private SchoolApiServer() throws IOException {
        try (Reader in = new InputStreamReader(SchoolApiServer.class.getResourceAsStream("school.json"),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Paths of every request, in arrival order. */
    public List<String> requests() {
        return requests;
    }

    /** Serials of the doors opened. */
    public List<String> openings() {
        return openings;
    }

    /** Stored leave applications (phone, startDate, endDate, reason). */
    public List<Map<String, String>> leaves() {
        return leaves;
    }

    /** Paths of the files served. */
    public List<String> served() {
        return served;
    }

    public synchronized String password(String phone) {
        JsonObject parent = parent(phone);
        return parent != null ? parent.get("password").getAsString() : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        if (!path.startsWith("/api/")) {
            serveFile(ex, path);
            return;
        }
        Map<String, String> p = params(ex);
        JsonObject reply;
        synchronized (this) {
            switch (path) {
                case "/api/login":
                    reply = login(p.get("phone"), p.get("password"));
                    break;
                case "/api/device/list":
                    reply = deviceList(p.get("schoolId"), p.get("secretKey"));
                    break;
                case "/api/device/openDoor":
                    reply = openDoor(p.get("deviceSN"), p.get("secretKey"));
                    break;
                case "/api/parent/changePassword":
                    reply = changePassword(p.get("phone"), p.get("oldPassword"), p.get("newPassword"));
                    break;
                case "/api/leave/apply":
                    reply = applyLeave(p.get("phone"), p.get("startDate"), p.get("endDate"), p.get("reason"));
                    break;
                default:
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject login(String phone, String password) {
        JsonObject parent = parent(phone);
        if (parent == null || !parent.get("password").getAsString().equals(password)) {
            return r(1, "手机号或密码错误", null);
        }
        JsonObject user = parent.deepCopy();
        user.remove("password");
        return r(0, "登录成功", user);
    }

    private JsonObject deviceList(String schoolId, String secretKey) {
        if (isEmpty(secretKey)) {
            return r(401, "缺少secretKey", null);
        }
        JsonObject school = null;
        for (JsonElement e : data.getAsJsonArray("schools")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(schoolId)) {
                school = e.getAsJsonObject();
            }
        }
        if (school == null) {
            return r(404, "学校不存在", null);
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            if (!device.get("schoolId").getAsString().equals(schoolId)) {
                continue;
            }
            JsonObject item = device.deepCopy();
            item.remove("schoolId");
            // stream paths in the data are on this server
            if (item.has("streamurl") && item.get("streamurl").getAsString().startsWith("/")) {
                item.addProperty("streamurl", url() + item.get("streamurl").getAsString().substring(1));
            }
            list.add(item);
        }
        return r(0, "ok", list);
    }

    private JsonObject openDoor(String deviceSN, String secretKey) {
        if (isEmpty(secretKey)) {
            return r(401, "缺少secretKey", null);
        }
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject device = e.getAsJsonObject();
            if (device.get("deviceSN").getAsString().equals(deviceSN)) {
                if (device.get("deviceType").getAsInt() != 1) {
                    return r(400, "不是门禁设备", null);
                }
                openings.add(deviceSN);
                return r(0, "开门成功", null);
            }
        }
        return r(404, "设备不存在", null);
    }

    private JsonObject changePassword(String phone, String oldPassword, String newPassword) {
        JsonObject parent = parent(phone);
        if (parent == null || !parent.get("password").getAsString().equals(oldPassword)) {
            return r(1, "原密码错误", null);
        }
        if (isEmpty(newPassword)) {
            return r(2, "新密码不能为空", null);
        }
        parent.addProperty("password", newPassword);
        return r(0, "修改成功", null);
    }

    private JsonObject applyLeave(String phone, String startDate, String endDate, String reason) {
        if (parent(phone) == null) {
            return r(1, "用户不存在", null);
        }
        if (isEmpty(startDate) || isEmpty(endDate) || isEmpty(reason)) {
            return r(2, "请假信息不完整", null);
        }
        // dates as yyyy-MM-dd compare as text
        if (startDate.compareTo(endDate) > 0) {
            return r(3, "结束日期早于开始日期", null);
        }
        Map<String, String> leave = new HashMap<>();
        leave.put("phone", phone);
        leave.put("startDate", startDate);
        leave.put("endDate", endDate);
        leave.put("reason", reason);
        leaves.add(leave);
        return r(0, "提交成功", null);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] body;
        try (InputStream in = SchoolApiServer.class.getResourceAsStream(path.substring(1))) {
            if (in == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            body = in.readAllBytes();
        }
        served.add(path);
        send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", body);
    }

    private JsonObject parent(String phone) {
        for (JsonElement e : data.getAsJsonArray("parents")) {
            if (e.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject r(int code, String msg, JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.add("data", payload);
        return reply;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The query string's and a form body's fields. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        List<String> parts = new ArrayList<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            parts.add(ex.getRequestURI().getRawQuery());
        }
        parts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> params = new HashMap<>();
        for (String part : parts) {
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
