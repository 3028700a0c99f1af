/*
 * Stand-in for the app's account/records backend, for tests and local runs.
 * It keeps everything in memory and was written from the app's calls only:
 * every request is a POST of {"action": A, "params": {...}} to any path, and
 * every answer is {"error": <int>, "params": <object or array>} with HTTP 200.
 */
package com.teldario.turgoscope.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class BackendStandIn {

    static final int OK = 0;
    static final int UNKNOWN = -1;
    static final int EXISTS = -2;
    static final int DENIED = -3;

    static class Account {
        int id;
        String mobile, password;
    }

    static class Binding {
        String device = "", online = "", lang = "";
        int sign;
    }

    /** Field names are the JSON names get_member answers with. */
    static class Member {
        int accountid, memberid;
        String name, gender;
        long birthday;
        float height, weight;
        String avatar;
    }

    /** Field names are the JSON names get_bloodpressure answers with; transient ones are not sent. */
    static class Reading {
        int tempid;
        float bloodpressure_high, bloodpressure_low, heart_rate;
        long datetime;
        String mobile;
        transient int accountid, memberid;
        transient String device;
    }

    /** Thrown by a guard to answer with an error code. */
    static class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final String latestVersion;
    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Account> accountsById = new HashMap<>();
    private final Map<Integer, Binding> bindings = new HashMap<>();
    private final Map<String, String> checkCodes = new HashMap<>();
    private final Map<Integer, Member> members = new TreeMap<>();
    private final Map<Integer, Reading> readings = new TreeMap<>();
    /** Registered devices by deviceid: {code, os, model}. */
    private final Map<String, String[]> devices = new HashMap<>();
    private final Random random = new Random();
    private int nextAccountId = 1;
    private int nextMemberId = 1;
    private int nextTempId = 1;
    private HttpServer server;

    public BackendStandIn(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String start() throws IOException {
        return start(0);
    }

    private String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int readingCount(int memberid) {
        return (int) readings.values().stream().filter(r -> r.memberid == memberid).count();
    }

    public synchronized String lastCheckCode(String email) {
        return checkCodes.get(email);
    }

    /** The app code (name and version) each registered phone sent. */
    public synchronized String[] deviceCodes() {
        return devices.values().stream().map(d -> d[0]).toArray(String[]::new);
    }

    /** The push switch of the account's bound device: 1 on, 0 off, -1 when none is bound. */
    public synchronized int pushSign(int accountid) {
        Binding b = bindings.get(accountid);
        return b == null ? -1 : b.sign;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        try (InputStream in = ex.getRequestBody()) {
            JsonElement params = dispatch(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            answer.addProperty("error", OK);
            answer.add("params", params);
        } catch (Refused e) {
            answer.addProperty("error", e.code);
            answer.add("params", new JsonObject());
        } catch (RuntimeException e) {
            answer.addProperty("error", UNKNOWN);
            answer.add("params", new JsonObject());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs one action and returns its answer params; errors are thrown as Refused. */
    private JsonElement dispatch(String body) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        JsonElement pe = req.get("params");
        JsonObject p = pe != null && pe.isJsonObject() ? pe.getAsJsonObject() : new JsonObject();
        JsonObject none = new JsonObject();
        switch (str(req, "action")) {
            case "register": {
                String mobile = str(p, "mobile");
                need(!accounts.containsKey(mobile), EXISTS);
                Account a = new Account();
                a.id = nextAccountId++;
                a.mobile = mobile;
                a.password = str(p, "password");
                accounts.put(mobile, a);
                accountsById.put(a.id, a);
                return none;
            }
            case "login": {
                Account a = accounts.get(str(p, "mobile"));
                need(a != null && a.password.equals(str(p, "password")), DENIED);
                return single("accountid", a.id);
            }
            case "get_checkcode": {
                String email = str(p, "email");
                need(accounts.containsKey(email), DENIED);
                String code = String.format("%06d", random.nextInt(1_000_000));
                checkCodes.put(email, code);
                System.out.println("check code for " + email + ": " + code);
                return none;
            }
            case "check_code": {
                String kept = checkCodes.get(str(p, "email"));
                need(kept != null && kept.equals(str(p, "checkcode")), DENIED);
                return none;
            }
            case "reset_password_new": {
                Account a = accounts.get(str(p, "mobile"));
                need(a != null, DENIED);
                a.password = str(p, "newpassword");
                return none;
            }
            case "change_password": {
                Account a = accountWithPassword(p);
                a.password = str(p, "newpassword");
                return none;
            }
            case "set_banding_device": {
                Binding b = bindingOf(p);
                b.device = str(p, "device");
                b.online = str(p, "online");
                b.lang = str(p, "lang");
                return none;
            }
            case "on_off_jpush": {
                Binding b = bindingOf(p);
                b.device = str(p, "device");
                b.sign = intOf(p, "sign");
                return none;
            }
            case "get_member": {
                Account a = accountWithPassword(p);
                JsonArray list = new JsonArray();
                members.values().stream().filter(m -> m.accountid == a.id)
                        .forEach(m -> list.add(gson.toJsonTree(m)));
                return list;
            }
            case "add_member": {
                int id = intOf(p, "accountid");
                need(accountsById.containsKey(id), DENIED);
                String name = str(p, "name");
                need(members.values().stream().noneMatch(m -> m.accountid == id && m.name.equals(name)), EXISTS);
                Member m = new Member();
                m.accountid = id;
                m.memberid = nextMemberId++;
                fillMember(m, p);
                members.put(m.memberid, m);
                return inArray(single("memberid", m.memberid));
            }
            case "edit_member": {
                Member m = members.get(intOf(p, "memberid"));
                need(m != null, DENIED);
                fillMember(m, p);
                return none;
            }
            case "delete_member": {
                Member m = members.remove(intOf(p, "memberid"));
                need(m != null, DENIED);
                readings.values().removeIf(r -> r.memberid == m.memberid);
                return none;
            }
            case "add_bloodpressure": {
                Member m = memberOf(p);
                Reading r = new Reading();
                r.tempid = nextTempId++;
                r.accountid = m.accountid;
                r.memberid = m.memberid;
                r.datetime = (long) num(p, "datetime");
                r.bloodpressure_high = (float) num(p, "bloodpressure_high");
                r.bloodpressure_low = (float) num(p, "bloodpressure_low");
                r.heart_rate = (float) num(p, "heart_rate");
                r.mobile = accountsById.get(m.accountid).mobile;
                r.device = str(p, "device");
                readings.put(r.tempid, r);
                return inArray(single("tempid", r.tempid));
            }
            case "get_bloodpressure": {
                Member m = memberOf(p);
                long from = (long) num(p, "startdatetime");
                long to = (long) num(p, "stopdatetime");
                JsonArray list = new JsonArray();
                readings.values().stream()
                        .filter(r -> r.memberid == m.memberid && r.datetime >= from && r.datetime <= to)
                        .sorted(Comparator.comparingLong(r -> r.datetime))
                        .forEach(r -> list.add(gson.toJsonTree(r)));
                return list;
            }
            case "delete_bloodpressure":
                need(readings.remove(intOf(p, "presid")) != null, DENIED);
                return none;
            case "add_device":
                devices.put(str(p, "deviceid"), new String[] {str(p, "code"), str(p, "os"), str(p, "model")});
                return none;
            case "get_version": {
                JsonObject out = new JsonObject();
                out.addProperty("version", latestVersion);
                return out;
            }
            default:
                throw new Refused(UNKNOWN);
        }
    }

    private static void need(boolean ok, int code) {
        if (!ok) {
            throw new Refused(code);
        }
    }

    /** The account named by accountid whose password equals the "password" param, else -3. */
    private Account accountWithPassword(JsonObject p) {
        Account a = accountsById.get(intOf(p, "accountid"));
        need(a != null && a.password.equals(str(p, "password")), DENIED);
        return a;
    }

    /** The push binding of the account named by accountid, made if new; -3 if no such account. */
    private Binding bindingOf(JsonObject p) {
        int id = intOf(p, "accountid");
        need(accountsById.containsKey(id), DENIED);
        return bindings.computeIfAbsent(id, k -> new Binding());
    }

    /** The member named by memberid if it belongs to the account named by accountid, else -3. */
    private Member memberOf(JsonObject p) {
        Member m = members.get(intOf(p, "memberid"));
        need(m != null && m.accountid == intOf(p, "accountid"), DENIED);
        return m;
    }

    private static void fillMember(Member m, JsonObject p) {
        m.name = str(p, "name");
        m.gender = str(p, "gender");
        m.birthday = (long) num(p, "birthday");
        m.height = (float) num(p, "height");
        m.weight = (float) num(p, "weight");
        m.avatar = str(p, "avatar");
    }

    private static JsonObject single(String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonArray inArray(JsonObject o) {
        JsonArray list = new JsonArray();
        list.add(o);
        return list;
    }

    /** A param as text; missing or null reads as "". */
    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A param as a number, sent as number or string; missing, empty or unreadable reads as 0. */
    private static double num(JsonObject p, String key) {
        try {
            double d = Double.parseDouble(str(p, key).trim());
            return Double.isFinite(d) ? d : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intOf(JsonObject p, String key) {
        return (int) num(p, key);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendStandIn standIn = new BackendStandIn(args.length > 1 ? args[1] : "1.0");
        System.out.println(standIn.start(port));
    }
}
