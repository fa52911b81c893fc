// Stand-in for the smart-socket REST service: keeps what the app sends and answers from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.UUID;

public class StubServer {
    public static final String PREFIX = "/smarthome/v2.0";
    /**
     * A balance check counts as answered once at least this many milliseconds have passed and a
     * later request or call reaches tick for that socket; no device is asked, the amount is the
     * socket's balance field, and null there gives an error result.
     */
    public volatile long balanceDelayMs = 2000;
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Registration IDs are only recorded in this public list; this server sends no push messages.
     */
    public final List<String> gcmIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Event texts the server writes into notifications itself; text falls back to the event type
     * name for any type missing here.
     */
    private static final Map<String, String> TEXTS = new HashMap<>();
    static {
        TEXTS.put("socket_turned_on_by_user", "Розетка включена");
        TEXTS.put("socket_turned_off_by_user", "Розетка выключена");
        TEXTS.put("socket_turned_on_by_timer", "Розетка включена по таймеру");
        TEXTS.put("socket_turned_off_by_timer", "Розетка выключена по таймеру");
        TEXTS.put("first_connection", "Розетка добавлена");
        TEXTS.put("slave_paired", "Подключена ведомая розетка");
        TEXTS.put("balance_check_done", "Баланс SIM-карты: ");
        TEXTS.put("balance_check_error", "Не удалось проверить баланс");
        TEXTS.put("sim_low_balance", "Низкий баланс SIM-карты: ");
        TEXTS.put("critical_temperature", "Критическая температура: ");
        TEXTS.put("ac_power_source_lost", "Пропало сетевое питание");
        TEXTS.put("ac_power_source_restore", "Сетевое питание восстановлено");
        TEXTS.put("temperature_sensor_connected", "Датчик температуры подключён");
        TEXTS.put("temperature_sensor_disconnected", "Датчик температуры отключён");
        TEXTS.put("slave_connected_to_network", "Ведомая розетка на связи");
        TEXTS.put("slave_disconnected_from_network", "Ведомая розетка не на связи");
    }

    private final HttpServer http;
    private final Random random = new Random();
    /**
     * Accounts, sessions, codes, sockets and commands live only in these in-memory maps, so each
     * server from start begins empty.
     */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Integer> emailCodes = new HashMap<>();
    private final Map<String, Integer> phoneCodes = new HashMap<>();
    private final Map<String, String> resetPasswords = new HashMap<>();
    private final List<Sock> sockets = new ArrayList<>();
    private final Map<Integer, Command> commands = new HashMap<>();
    private int nextSocketId = 1, nextEventId = 1, nextCommandId = 1, failNext;
    private String failMethod, failPathEnd;

    private static class User {
        String email, contactEmail, pwHash, phone = "";
        int timezone, lastRead;
        JsonObject device;
        final Map<String, JsonArray> rules = new HashMap<>();
        final List<JsonObject> events = new ArrayList<>();
    }

    private static class Sock {
        int id;
        User user;
        JsonObject j, timer, lastKnown = balance(true, false, null);
        /**
         * Each new socket starts with 154.3 as the amount a balance check reports;
         * setBalanceAmount changes it, and null makes the next check end in an error.
         */
        Double balance = 154.3;
    }

    private static class Command {
        int id;
        Sock sock;
        long created;
        boolean done;
        Double amount;
    }

    private static class Reply {
        final int status;
        final String body;
        final boolean json;

        Reply(int status, String body, boolean json) {
            this.status = status;
            this.body = body;
            this.json = json;
        }
    }

    private StubServer() throws IOException {
        // Bound to loopback on port 0, so the OS picks a free port; clients must take the address
        // from baseUrl.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    /** The next request with this method and path ending fails with the status. */
    public synchronized void failNext(int status, String method, String pathEnd) {
        // A single failure is armed at a time: another call replaces it, and handle clears it
        // after one matching request.
        failNext = status;
        failMethod = method;
        failPathEnd = pathEnd;
    }

    public synchronized int socketId(String imei) {
        for (Sock s : sockets)
            if (imei.equals(str(s.j, "imei"))) return s.id;
        return 0;
    }

    public synchronized String lastResetPassword(String email) {
        return resetPasswords.get(email);
    }

    /**
     * Simulates a device pairing a slave with no request from the app: the new socket gets the
     * master as parent, copies its socket type and profile timezone, and logs slave_paired; an
     * unknown IMEI gives id 0, which no socket has, so sock throws IllegalArgumentException.
     */
    public synchronized int pairSlave(String masterImei) {
        Sock m = sock(socketId(masterImei));
        Sock s = newSock(m.user, new JsonObject(), false, m.id);
        if (m.j.has("socket_type")) s.j.add("socket_type", m.j.get("socket_type"));
        profile(s).add("timezone", profile(m).get("timezone"));
        deviceEvent(s.id, "slave_paired");
        return s.id;
    }

    public synchronized void deviceEvent(int socketId, String event) {
        Sock s = sock(socketId);
        JsonObject e = new JsonObject();
        e.addProperty("event", event);
        e.addProperty("socket_id", s.id);
        e.addProperty("time_utc", now());
        s.j.getAsJsonObject("last_data").getAsJsonArray("events").add(e);
        log(s, event, text(event), "");
    }

    public synchronized void setTemperature(int socketId, int t) {
        Sock s = sock(socketId);
        data(s).addProperty("sensor_temperature", t);
        // Device readings come from these calls, not from hardware; a reading below a min_t or
        // above a max_t in a critical_temperature rule for this socket logs the event, and the
        // newest event's text then gets the value and " °C" appended.
        if (ruleHit(s, "critical_temperature", "min_t", t, true) || ruleHit(s, "critical_temperature", "max_t", t, false)) {
            deviceEvent(socketId, "critical_temperature");
            s.user.events.get(s.user.events.size() - 1).addProperty("text", text("critical_temperature") + t + " °C");
        }
    }

    public synchronized void setSignal(int socketId, int quality) {
        data(sock(socketId)).addProperty("gsm_signal_quality", quality);
    }

    public synchronized void setSensorState(int socketId, String state) {
        data(sock(socketId)).addProperty("sensor_state_temperature", state);
    }

    public synchronized void setOnline(int socketId, boolean online) {
        sock(socketId).j.addProperty("is_online", online);
    }

    public synchronized void setSoftwareVersion(int socketId, String version) {
        sock(socketId).j.addProperty("software_version", version);
    }

    public synchronized void setBalanceAmount(int socketId, Double amount) {
        sock(socketId).balance = amount;
    }

    private void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            synchronized (this) {
                // An armed failure matches on method and path suffix: after failNext(500, "PUT",
                // "/profile") the next PUT whose path ends in /profile gets status 500 with
                // error_code 500, and other requests pass through meanwhile.
                if (failNext != 0 && x.getRequestMethod().equals(failMethod) && x.getRequestURI().getPath().endsWith(failPathEnd)) {
                    r = error(failNext, failNext, "Ошибка сервера");
                    failNext = 0;
                } else
                    r = route(x.getRequestMethod(), x.getRequestURI().getPath(), body);
            }
        } catch (Exception e) {
            r = error(400, 400, String.valueOf(e));
        }
        byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", (r.json ? "application/json" : "text/plain") + "; charset=utf-8");
        x.sendResponseHeaders(r.status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private Reply route(String method, String path, String body) {
        if (!path.startsWith(PREFIX + "/")) return error(404, 404, "Not found");
        JsonElement in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
        JsonObject b = in.isJsonObject() ? in.getAsJsonObject() : new JsonObject();
        String p = path.substring(PREFIX.length());
        switch (p) {
            case "/login": return login(b);
            case "/register": return register(b);
            case "/confirm_email": return confirmEmail(b);
            case "/confirm_phone": return confirmPhone(b);
            case "/reset_password": return resetPassword(b);
        }
        int slash = p.indexOf('/', 1);
        String key = slash < 0 ? p.substring(1) : p.substring(1, slash);
        User u = sessions.get(key);
        if (u == null) return error(401, 401, "Unknown app_key");
        p = slash < 0 ? "" : p.substring(slash);
        String[] s = p.split("/");
        if (p.equals("/logout")) {
            sessions.remove(key);
            return text();
        }
        if (p.equals("/notifications/gcm/register")) {
            gcmIds.add(str(b, "registration_id"));
            return json(new JsonObject());
        }
        if (p.equals("/notifications/list")) return notifications(u);
        if (p.startsWith("/notifications/last_read/")) {
            u.lastRead = Math.max(u.lastRead, Integer.parseInt(s[3]));
            JsonObject o = new JsonObject();
            o.addProperty("last_read_event_id", u.lastRead);
            return json(o);
        }
        if (p.startsWith("/notifications/rules/") && s.length == 4 && (s[3].equals("email") || s[3].equals("push") || s[3].equals("sms")))
            return method.equals("PUT") ? putRules(u, s[3], in.getAsJsonArray()) : json(rules(u, s[3]));
        if (p.equals("/user")) {
            if (b.has("contact_phone")) u.phone = str(b, "contact_phone");
            if (b.has("timezone")) u.timezone = b.get("timezone").getAsInt();
            if (b.has("contact_email")) u.contactEmail = str(b, "contact_email");
            return json(userJson(u, key));
        }
        if (p.equals("/change_password")) {
            if (!u.pwHash.equals(str(b, "old_password"))) return error(500, 500, "Wrong password");
            String n = str(b, "new_password");
            if (n == null || n.length() < 4 || n.length() > 20) return error(400, 400, "Bad new password");
            u.pwHash = hash(n);
            return text();
        }
        if (p.equals("/feedback")) {
            feedback.add(str(b, "text"));
            return text();
        }
        if (p.equals("/sockets")) {
            if (method.equals("GET")) {
                JsonArray a = new JsonArray();
                for (Sock x : sockets)
                    if (x.user == u) a.add(sockJson(x));
                return json(a);
            }
            if (method.equals("POST")) return addMaster(u, b);
            int parent = 0;
            for (Sock x : sockets)
                if (x.user == u && x.j.get("is_master_socket").getAsBoolean() && parent == 0) parent = x.id;
            return json(sockJson(newSock(u, b, false, parent)));
        }
        if (p.equals("/sockets/commands/check_balance")) return checkBalance(u, b);
        if (p.startsWith("/sockets/commands/")) {
            Command c = commands.get(Integer.parseInt(s[3]));
            if (c == null || c.sock.user != u) return error(404, 404, "Unknown command");
            tick(c.sock);
            JsonObject o = new JsonObject();
            o.addProperty("is_error", c.done && c.amount == null);
            o.addProperty("is_processed", c.done);
            if (c.done && c.amount != null) o.addProperty("ussd_balance_amount", c.amount);
            return json(o);
        }
        List<Sock> targets = new ArrayList<>();
        boolean bulk = s.length == 3 && s[1].equals("sockets") && (s[2].equals("profile") || s[2].equals("timers"));
        if (bulk) {
            for (JsonElement e : b.getAsJsonArray("socket_ids")) targets.add(own(u, e.getAsInt()));
        } else if (s.length >= 3 && s[1].equals("sockets"))
            targets.add(own(u, Integer.parseInt(s[2])));
        if (targets.isEmpty() || targets.contains(null)) return error(404, 404, "Not found");
        Sock t = targets.get(0);
        String tail = bulk ? s[2] : s.length == 4 ? s[3] : "";
        if (tail.equals("profile")) return profile(b, targets, bulk);
        if (tail.equals("timers")) return method.equals("GET") ? json(timers(t)) : putTimers(in, targets);
        if (!tail.isEmpty()) return error(404, 404, "Not found");
        if (method.equals("DELETE")) return delete(t);
        edit(t, b);
        return json(sockJson(t));
    }

    private Reply login(JsonObject b) {
        User u = users.get(str(b, "login"));
        if (u == null) return error(400, 10002, "Unknown login");
        if (!u.pwHash.equals(str(b, "password"))) return error(400, 10004, "Wrong password");
        b.remove("password");
        u.device = b;
        return json(userJson(u, newKey(u)));
    }

    private Reply register(JsonObject b) {
        String email = str(b, "email");
        if (users.containsKey(email)) return error(400, 400, "Email already in use");
        Integer code = emailCodes.get(email);
        if (code == null || !String.valueOf(code).equals(str(b, "confirmation_code")))
            return invalid("confirmation_code", "Неверный код подтверждения");
        User u = new User();
        u.email = u.contactEmail = email;
        u.pwHash = hash(str(b, "password"));
        u.timezone = b.get("user_timezone").getAsInt();
        b.remove("password");
        u.device = b;
        users.put(email, u);
        emailCodes.remove(email);
        return json(userJson(u, newKey(u)));
    }

    private Reply confirmEmail(JsonObject b) {
        String email = str(b, "email");
        if (email == null || !email.contains("@")) return invalid("email", "Неверный адрес электронной почты");
        // Codes are four digits, 1000 to 9999, and come back in the response body; no email or SMS
        // is sent, and register removes the code once it succeeds.
        emailCodes.put(email, 1000 + random.nextInt(9000));
        return code(emailCodes.get(email));
    }

    private Reply confirmPhone(JsonObject b) {
        phoneCodes.put(str(b, "phone"), 1000 + random.nextInt(9000));
        return code(phoneCodes.get(str(b, "phone")));
    }

    private Reply resetPassword(JsonObject b) {
        String email = str(b, "email");
        if (email == null || !email.contains("@")) return error(400, 400, "Bad email");
        User u = users.get(email);
        if (u == null) return error(500, 500, "Unknown email");
        // A six-digit password, 100000 to 999999, replaces the old one and is only kept for
        // lastResetPassword, since no email is sent.
        String plain = String.valueOf(100000 + random.nextInt(900000));
        u.pwHash = hash(plain);
        resetPasswords.put(email, plain);
        return text();
    }

    private Reply notifications(User u) {
        long from = now() - 86400;
        JsonArray fresh = new JsonArray(), read = new JsonArray();
        for (int i = u.events.size() - 1; i >= 0; i--) {
            JsonObject e = u.events.get(i).deepCopy();
            boolean isRead = e.get("event_id").getAsInt() <= u.lastRead;
            e.addProperty("is_read", isRead);
            if (!isRead) fresh.add(e);
            else if (e.get("happened_at").getAsLong() >= from) read.add(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("date_range_start", format(u, from));
        o.addProperty("last_read_event_id", u.lastRead);
        o.add("events_new", fresh);
        o.add("events_read", read);
        return json(o);
    }

    private JsonArray rules(User u, String transport) {
        JsonArray a = u.rules.get(transport);
        return a == null ? new JsonArray() : a;
    }

    private Reply putRules(User u, String transport, JsonArray in) {
        for (JsonElement e : in) {
            JsonObject r = e.getAsJsonObject();
            r.addProperty("transport_type", transport);
            JsonElement es = r.get("event_settings");
            if ("low_balance_of_sim".equals(str(r, "event_type")) && es != null && es.isJsonObject() && !es.getAsJsonObject().has("low_balance_of_sim"))
                r.add("event_settings", JsonNull.INSTANCE);
        }
        u.rules.put(transport, in);
        return json(in);
    }

    private Reply addMaster(User u, JsonObject b) {
        String msisdn = str(b, "msisdn");
        if (msisdn == null || msisdn.isEmpty()) return invalid("msisdn", "Неверный номер телефона");
        if (socketId(str(b, "imei")) != 0) return error(400, 400, "IMEI already in use");
        Sock s = newSock(u, b, true, 0);
        s.j.addProperty("imei", str(b, "imei"));
        log(s, "first_connection", text("first_connection"), "");
        return json(sockJson(s));
    }

    private Sock newSock(User u, JsonObject b, boolean master, int parent) {
        Sock s = new Sock();
        s.id = nextSocketId++;
        s.user = u;
        s.j = new JsonObject();
        s.j.addProperty("socket_id", s.id);
        s.j.addProperty("is_master_socket", master);
        s.j.addProperty("socket_parent_id", parent);
        s.j.addProperty("name", "Розетка " + s.id);
        s.j.addProperty("icon_id", "0");
        s.j.add("imei", JsonNull.INSTANCE);
        s.j.addProperty("msisdn", "");
        s.j.addProperty("ussd_balance_check", "");
        s.j.addProperty("socket_network_id", String.valueOf(s.id));
        s.j.addProperty("is_online", true);
        s.j.addProperty("software_version", "1.1.0.9");
        s.j.add("balance_info", JsonNull.INSTANCE);
        JsonObject data = new JsonObject();
        data.addProperty("sensor_temperature", 22);
        data.addProperty("gsm_signal_quality", 80);
        data.addProperty("sensor_state_temperature", "ACTIVE");
        JsonObject lastData = new JsonObject();
        lastData.add("data", data);
        lastData.add("events", new JsonArray());
        s.j.add("last_data", lastData);
        JsonObject p = new JsonObject();
        p.addProperty("timezone", u.timezone);
        p.addProperty("default_relay_state", "CLOSED");
        p.add("schedule", new JsonArray());
        p.add("climate_control", JsonNull.INSTANCE);
        s.j.add("last_profile", p);
        edit(s, b);
        sockets.add(s);
        return s;
    }

    private void edit(Sock s, JsonObject b) {
        for (String k : new String[]{"socket_type", "icon_id", "msisdn", "ussd_balance_check", "name"})
            if (b.has(k)) s.j.addProperty(k, str(b, k));
        for (String k : new String[]{"tag_device", "tag_in_room", "tag_place_in_room"})
            s.j.addProperty(k, str(b, k));
    }

    private Reply delete(Sock s) {
        for (Iterator<Sock> i = sockets.iterator(); i.hasNext(); ) {
            Sock x = i.next();
            if (x != s && x.j.get("socket_parent_id").getAsInt() != s.id) continue;
            i.remove();
            commands.values().removeIf(c -> c.sock == x);
            for (JsonArray a : s.user.rules.values())
                for (Iterator<JsonElement> r = a.iterator(); r.hasNext(); ) {
                    JsonObject o = r.next().getAsJsonObject();
                    if (o.has("socket_id") && o.get("socket_id").getAsInt() == x.id) r.remove();
                }
        }
        JsonObject o = new JsonObject();
        o.addProperty("socket_id", s.id);
        return json(o);
    }

    private Reply profile(JsonObject b, List<Sock> targets, boolean bulk) {
        String cs = str(b, "conflicts_schedule"), cc = str(b, "conflicts_climate_control");
        String relay = "KEEP".equals(cs) || "KEEP".equals(cc) ? null : str(b, "default_relay_state");
        JsonElement sch = b.get("schedule"), cl = b.get("climate_control");
        for (Sock s : targets) {
            tick(s);
            JsonObject p = profile(s);
            boolean hasSch = p.getAsJsonArray("schedule").size() > 0, hasCl = !p.get("climate_control").isJsonNull();
            if (cs == null && cc == null && relay != null && !relay.equals(str(p, "default_relay_state")) && (hasSch || hasCl || s.timer != null)
                    || bulk && (cs == null || cs.isEmpty()) && sch != null && hasSch
                    || bulk && cc == null && cl != null && hasCl)
                return error(409, 10016, "conflict");
        }
        JsonArray a = new JsonArray();
        for (Sock s : targets) {
            JsonObject p = profile(s);
            if (b.has("timezone")) p.add("timezone", b.get("timezone"));
            if ("APPEND".equals(cs) && bulk) p.getAsJsonArray("schedule").addAll(sch.getAsJsonArray().deepCopy());
            else if ("DROP".equals(cs) || "REPLACE".equals(cs) && sch == null) p.add("schedule", new JsonArray());
            else if (!"KEEP".equals(cs) && sch != null) p.add("schedule", sch.deepCopy());
            if ("DROP".equals(cc) || "REPLACE".equals(cc) && !complete(cl)) p.add("climate_control", JsonNull.INSTANCE);
            else if (!"KEEP".equals(cc) && cl != null) p.add("climate_control", cl.deepCopy());
            if ("REPLACE".equals(cs) && "REPLACE".equals(cc) && relay != null) s.timer = null;
            if (relay != null) setRelay(s, relay, "_by_user");
            a.add(sockJson(s));
        }
        if (!bulk) return json(a.get(0));
        JsonObject o = new JsonObject();
        o.add("sockets", a);
        return json(o);
    }

    private static boolean complete(JsonElement cl) {
        if (cl == null || !cl.isJsonObject()) return false;
        JsonObject o = cl.getAsJsonObject();
        String type = str(o, "climate_control_type");
        return type != null && !type.isEmpty() && o.has("temperature_min") && o.get("temperature_min").getAsInt() != -100
                && o.has("temperature_max") && o.get("temperature_max").getAsInt() != -100;
    }

    private JsonArray timers(Sock s) {
        tick(s);
        JsonArray a = new JsonArray();
        if (s.timer != null) {
            JsonObject t = s.timer.deepCopy();
            t.addProperty("seconds_left", Math.max(0, t.get("date_created").getAsLong() + t.get("activate_by").getAsLong() - now()));
            a.add(t);
        }
        return a;
    }

    private Reply putTimers(JsonElement in, List<Sock> targets) {
        JsonObject t = null;
        if (in.isJsonObject()) {
            JsonObject b = in.getAsJsonObject();
            t = b.has("timers") ? b.getAsJsonArray("timers").get(0).getAsJsonObject() : b;
        }
        JsonArray a = new JsonArray();
        for (Sock s : targets) {
            tick(s);
            profile(s).add("schedule", new JsonArray());
            profile(s).add("climate_control", JsonNull.INSTANCE);
            s.timer = null;
            if (t == null) continue;
            s.timer = new JsonObject();
            s.timer.add("default_relay_state", t.get("default_relay_state"));
            s.timer.add("activate_by", t.get("activate_by"));
            s.timer.addProperty("date_created", now());
            s.timer.add("timezone", t.get("timezone"));
            a.addAll(timers(s));
        }
        return json(a);
    }

    private Reply checkBalance(User u, JsonObject b) {
        Sock s = own(u, b.get("socket_id").getAsInt());
        if (s == null) return error(404, 404, "Unknown socket");
        JsonObject o = new JsonObject();
        // With no USSD string set on the socket the check fails at once and no command is queued.
        if (str(s.j, "ussd_balance_check").isEmpty()) {
            o.addProperty("is_error", true);
            return json(o);
        }
        Command c = new Command();
        c.id = nextCommandId++;
        c.sock = s;
        c.created = System.currentTimeMillis();
        commands.put(c.id, c);
        JsonObject info = balance(false, false, null);
        info.add("last_known_balance", s.lastKnown);
        s.j.add("balance_info", info);
        o.addProperty("is_error", false);
        o.addProperty("socket_command_id", c.id);
        return json(o);
    }

    /**
     * Nothing runs in the background: a due timer and finished balance checks take effect only
     * when a request or call reaches this method for the socket, so a timer's relay change and
     * _by_timer event appear late if nothing asks.
     */
    private void tick(Sock s) {
        if (s.timer != null && now() >= s.timer.get("date_created").getAsLong() + s.timer.get("activate_by").getAsLong()) {
            String state = str(s.timer, "default_relay_state");
            s.timer = null;
            setRelay(s, state, "_by_timer");
        }
        for (Command c : commands.values()) {
            if (c.sock != s || c.done || System.currentTimeMillis() - c.created < balanceDelayMs) continue;
            c.done = true;
            c.amount = s.balance;
            JsonObject info;
            if (c.amount == null) {
                info = balance(true, true, null);
                log(s, "balance_check_error", text("balance_check_error"), "Розетка не ответила");
            } else {
                String amount = String.valueOf(c.amount);
                s.lastKnown = balance(false, true, amount);
                info = balance(false, true, amount);
                log(s, "balance_check_done", text("balance_check_done") + amount + " р.", "");
                if (ruleHit(s, "low_balance_of_sim", "low_balance_of_sim", c.amount, true))
                    log(s, "sim_low_balance", text("sim_low_balance") + amount + " р.", "");
            }
            info.add("last_known_balance", s.lastKnown);
            s.j.add("balance_info", info);
        }
    }

    private void setRelay(Sock s, String state, String by) {
        if (state.equals(str(profile(s), "default_relay_state"))) return;
        profile(s).addProperty("default_relay_state", state);
        String type = ("OPENED".equals(state) ? "socket_turned_on" : "socket_turned_off") + by;
        log(s, type, text(type), "");
    }

    private void log(Sock s, String type, String text, String error) {
        JsonObject e = new JsonObject();
        e.addProperty("event_id", nextEventId++);
        e.addProperty("socket_id", s.id);
        e.addProperty("event_type", type);
        e.addProperty("title", str(s.j, "name"));
        e.addProperty("text", text);
        e.addProperty("happened_at", now());
        e.addProperty("happened_at_string", format(s.user, now()));
        JsonObject extra = new JsonObject();
        extra.addProperty("error_text", error);
        e.add("extra_data", extra);
        s.user.events.add(e);
    }

    private boolean ruleHit(Sock s, String type, String key, double value, boolean below) {
        for (JsonArray a : s.user.rules.values())
            for (JsonElement e : a) {
                JsonObject r = e.getAsJsonObject();
                JsonElement es = r.get("event_settings");
                if (!type.equals(str(r, "event_type")) || !r.has("socket_id") || r.get("socket_id").getAsInt() != s.id
                        || es == null || !es.isJsonObject() || !es.getAsJsonObject().has(key)) continue;
                double limit = es.getAsJsonObject().get(key).getAsDouble();
                if (below ? value < limit : value > limit) return true;
            }
        return false;
    }

    private JsonObject sockJson(Sock s) {
        tick(s);
        JsonObject o = s.j.deepCopy();
        o.add("last_timers", timers(s));
        JsonArray events = new JsonArray();
        for (JsonElement e : s.j.getAsJsonObject("last_data").getAsJsonArray("events"))
            if (!"slave_paired".equals(str(e.getAsJsonObject(), "event")) || now() - e.getAsJsonObject().get("time_utc").getAsLong() < 180)
                events.add(e);
        o.getAsJsonObject("last_data").add("events", events);
        return o;
    }

    private JsonObject userJson(User u, String key) {
        JsonObject o = new JsonObject();
        o.addProperty("login", u.email);
        o.addProperty("app_key", key);
        o.addProperty("contact_phone", u.phone);
        o.addProperty("contact_email", u.contactEmail);
        o.addProperty("timezone", u.timezone);
        return o;
    }

    private String newKey(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u);
        return key;
    }

    private Sock sock(int id) {
        for (Sock s : sockets)
            if (s.id == id) return s;
        throw new IllegalArgumentException("Unknown socket " + id);
    }

    private Sock own(User u, int id) {
        for (Sock s : sockets)
            if (s.id == id && s.user == u) return s;
        return null;
    }

    private static JsonObject profile(Sock s) {
        return s.j.getAsJsonObject("last_profile");
    }

    private static JsonObject data(Sock s) {
        return s.j.getAsJsonObject("last_data").getAsJsonObject("data");
    }

    private static JsonObject balance(boolean error, boolean processed, String amount) {
        JsonObject o = new JsonObject();
        o.addProperty("is_error", error);
        o.addProperty("is_processed", processed);
        if (!error) o.addProperty("ussd_balance_amount", amount);
        return o;
    }

    private static String text(String type) {
        String t = TEXTS.get(type);
        return t == null ? type : t;
    }

    private static String format(User u, long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        f.setTimeZone(new SimpleTimeZone(u.timezone * 1000, "user"));
        return f.format(new Date(seconds * 1000));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String hash(String plain) {
        return hex("SHA-1", hex("MD5", plain));
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, e.toString(), true);
    }

    private static Reply text() {
        return new Reply(200, "OK", false);
    }

    private static Reply code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return json(o);
    }

    private static Reply error(int status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error_code", code);
        o.addProperty("message", message);
        return new Reply(status, o.toString(), true);
    }

    private static Reply invalid(String field, String text) {
        JsonObject o = new JsonObject(), v = new JsonObject();
        v.addProperty(field, text);
        o.addProperty("status", 400);
        o.addProperty("error_code", 400);
        o.addProperty("message", "Validation failed");
        o.add("validation_errors", v);
        return new Reply(400, o.toString(), true);
    }
}
