/*
 * Stand-in for the app's PHP backend, which can't be had here: a JDK-only HTTP server that holds
 * users, sub-users, vouchers and their items in memory, loaded from seed.txt beside it, and answers
 * the app's /backend/*.php calls with the same JSON. Run: java stubs/backend/BackendStub.java PORT
 * (from the project root), then start the app with -Dbackend.url=http://127.0.0.1:PORT/backend/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class BackendStub {
    record SubUser(int id, int parentUserId, int displayId, String name) {}
    record Voucher(int id, int subUserId, int voucherNo, int sessionId, String createdAt) {}
    record Item(int voucherId, String number, long amount) {}

    private final Map<Integer, Integer> adminOfUser = new HashMap<>();
    private final Map<Integer, SubUser> subUsers = new LinkedHashMap<>();
    private final Map<Integer, Voucher> vouchers = new LinkedHashMap<>();
    private final List<Item> items = new ArrayList<>();

    /** Seed lines: "user ID ADMIN_ID", "subuser ID PARENT_USER_ID DISPLAY_ID NAME",
     *  "voucher ID SUB_USER_ID VOUCHER_NO SESSION_ID CREATED_AT", "item VOUCHER_ID NUMBER AMOUNT". */
    BackendStub(List<String> seed) {
        for (String line : seed) {
            String[] f = line.trim().split(" ", 6);
            switch (f[0]) {
                case "user" -> adminOfUser.put(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                case "subuser" -> subUsers.put(Integer.parseInt(f[1]), new SubUser(Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]), Integer.parseInt(f[3]), line.trim().split(" ", 5)[4]));
                case "voucher" -> vouchers.put(Integer.parseInt(f[1]), new Voucher(Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5]));
                case "item" -> items.add(new Item(Integer.parseInt(f[1]), f[2], Long.parseLong(f[3])));
                default -> { }
            }
        }
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) with a fresh copy of the seed's data. */
    public static HttpServer start(int port, Path seedFile) throws IOException {
        BackendStub backend = new BackendStub(Files.readAllLines(seedFile, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/", backend::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of("stubs/backend/seed.txt"));
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/backend/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String query : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            if (query == null || query.isEmpty()) continue;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String path = exchange.getRequestURI().getPath();
        Object reply;
        try {
            reply = switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "get_vouchers.php" -> success(vouchersWhere(params,
                        s -> s.id() == required(params, "sub_user_id")));
                case "get_user_all_vouchers.php" -> success(vouchersWhere(params,
                        s -> s.parentUserId() == required(params, "user_id")));
                case "search_vouchers.php" -> search(params);
                case "delete_voucher.php" -> delete(required(params, "voucher_id"));
                case "get_voucher_details.php" -> details(required(params, "voucher_id"));
                default -> null;
            };
        } catch (IllegalArgumentException e) {
            reply = error(e.getMessage());
        }
        byte[] out = reply == null ? new byte[0] : json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK,
                out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Like PHP's empty(): absent, blank and "0" all count as missing. */
    private static int required(Map<String, String> params, String name) {
        String value = params.getOrDefault(name, "");
        if (value.isEmpty() || value.equals("0")) throw new IllegalArgumentException(name + " is required");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " is invalid");
        }
    }

    private List<Map<String, Object>> vouchersWhere(Map<String, String> params, Predicate<SubUser> subUser) {
        int session = Integer.parseInt(params.getOrDefault("session_id", "0"));
        String date = params.getOrDefault("date", "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Voucher v : vouchers.values()) {
            SubUser s = subUsers.get(v.subUserId());
            if (s == null || !subUser.test(s) || (session > 0 && v.sessionId() != session)
                    || !v.createdAt().startsWith(date)) continue;
            List<Item> voucherItems = itemsOf(v.id());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", v.id());
            row.put("sub_user_id", s.id());
            row.put("parent_user_id", s.parentUserId());
            row.put("sub_user_name", s.name());
            row.put("sub_user_display_id", s.displayId());
            row.put("voucher_no", v.voucherNo());
            row.put("total_amount", voucherItems.stream().mapToLong(Item::amount).sum());
            row.put("created_at", v.createdAt());
            row.put("item_count", voucherItems.size());
            rows.add(row);
        }
        return rows;
    }

    private Map<String, Object> search(Map<String, String> params) {
        int admin = required(params, "admin_id");
        String search = params.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        Predicate<SubUser> matches = s -> Integer.valueOf(admin).equals(adminOfUser.get(s.parentUserId()))
                && s.name().toLowerCase(Locale.ROOT).contains(search);
        List<Map<String, Object>> rows = vouchersWhere(params, matches);
        List<Map<String, Object>> matchedUsers = new ArrayList<>();
        for (SubUser s : subUsers.values()) {
            if (matches.test(s)) matchedUsers.add(Map.of("id", s.id(), "name", s.name()));
        }
        Map<String, Object> reply = success(rows);
        reply.put("total_amount", rows.stream().mapToLong(r -> (Long) r.get("total_amount")).sum());
        reply.put("matched_users", matchedUsers);
        return reply;
    }

    private Map<String, Object> delete(int voucherId) {
        if (vouchers.remove(voucherId) == null) return error("Voucher not found");
        items.removeIf(i -> i.voucherId() == voucherId);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        reply.put("message", "Voucher deleted");
        return reply;
    }

    private Map<String, Object> details(int voucherId) {
        if (!vouchers.containsKey(voucherId)) return error("Voucher not found");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Item i : itemsOf(voucherId)) rows.add(Map.of("number", i.number(), "amount", i.amount()));
        return success(rows);
    }

    private List<Item> itemsOf(int voucherId) {
        return items.stream().filter(i -> i.voucherId() == voucherId).toList();
    }

    private static Map<String, Object> success(List<?> data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "error");
        reply.put("message", message);
        return reply;
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> fields = new ArrayList<>();
            map.forEach((k, v) -> fields.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(",", list.stream().map(BackendStub::json).toList()) + "]";
        }
        if (value instanceof Number) return value.toString();
        String s = String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + s + "\"";
    }
}
