/*
 * A stand-in CRM server written for this project's tests and runs. It answers the app's login, api=me and
 * GraphQL requests from an in-memory store (users, modules with field schemas, records, relations, stars and
 * events) loaded from /crm-seed.json; every answer is computed from that store and earlier changes to it.
 */
package com.selsalia.crm.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Document;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class StubCrmServer {
    private static final Map<String, String[]> WIDGETS = Map.of(
            "LeadsBySource", new String[]{"Leads", "leadsource"},
            "LeadsByStatus", new String[]{"Leads", "leadstatus"},
            "GroupedBySalesStage", new String[]{"Potentials", "sales_stage"},
            "GroupedBySalesPerson", new String[]{"Potentials", "assigned_user_id"});

    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    private final JSONObject seed;
    private final JSONObject modules;
    private final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
    private final List<int[]> links = new ArrayList<>();
    private int nextId;

    public static void main(String[] args) throws Exception {
        StubCrmServer s = start(Integer.getInteger("crm.stub.port", 8088));
        System.out.println("Stand-in CRM server: http://127.0.0.1:" + s.getPort() + "/crm/");
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubCrmServer start(int port) throws Exception {
        return new StubCrmServer(port);
    }

    private StubCrmServer(int port) throws Exception {
        seed = new JSONObject(new String(StubCrmServer.class.getResourceAsStream("/crm-seed.json").readAllBytes(), StandardCharsets.UTF_8));
        modules = seed.getJSONObject("modules");
        LocalDate today = LocalDate.now();
        for (Iterator<String> it = modules.keys(); it.hasNext(); ) {
            String m = it.next();
            List<JSONObject> list = new ArrayList<>();
            JSONArray seeded = modules.getJSONObject(m).optJSONArray("records");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject r = seeded.getJSONObject(i);
                for (Iterator<String> k = r.keys(); k.hasNext(); ) {
                    String key = k.next(), v = r.optString(key);
                    if (v.matches("@\\d+")) {
                        int day = Integer.parseInt(v.substring(1));
                        r.put(key, (day == 0 ? today : today.withDayOfMonth(Math.min(day, today.lengthOfMonth()))).toString());
                    }
                }
                if (!r.has("modifiedtime")) r.put("modifiedtime", String.format("2025-01-%02d 10:00:00", 1 + r.getInt("id") % 28));
                if (!r.has("starred")) r.put("starred", "0");
                nextId = Math.max(nextId, r.getInt("id") + 1);
                list.add(r);
            }
            records.put(m, list);
        }
        JSONArray l = seed.getJSONArray("links");
        for (int i = 0; i < l.length(); i++) links.add(new int[]{l.getJSONArray(i).getInt(0), l.getJSONArray(i).getInt(1)});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes every token issued so far invalid, so the next request gets HTTP 401. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange ex) {
        int status = 200;
        JSONObject out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            path = path.contains("/api/") ? path.substring(path.indexOf("/api/")) : path;
            String rawQuery = ex.getRequestURI().getRawQuery();
            // The app sends a '+' in the URL as it is (a plus, not a space); form bodies encode it.
            Map<String, String> params = decode(rawQuery == null ? null : rawQuery.replace("+", "%2B"));
            Map<String, String> form = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = ex.getRequestHeaders().getFirst("token") != null ? ex.getRequestHeaders().getFirst("token") : form.get("token");
            synchronized (this) {
                JSONObject login = seed.getJSONObject("login");
                if (path.equals("/api/login.php")) {
                    if (login.getString("username").equals(form.get("username")) && login.getString("password").equals(form.get("password"))) {
                        token = UUID.randomUUID().toString();
                        tokens.add(token);
                        out = new JSONObject().put("token", token);
                    } else {
                        status = 401;
                        out = new JSONObject().put("error", "Invalid username or password");
                    }
                } else if (!path.equals("/api/graphql/index.php")) {
                    status = 404;
                    out = new JSONObject().put("error", "Not found: " + path);
                } else if (token == null || !tokens.contains(token)) {
                    status = 401;
                    out = new JSONObject().put("error", "Invalid or expired token");
                } else if ("me".equals(params.get("api"))) {
                    out = new JSONObject(seed.getJSONObject("me").toString());
                } else {
                    Field f = parse(params.containsKey("query") ? params.get("query") : form.get("query"));
                    out = new JSONObject().put("data", new JSONObject().put(f.getName(), run(f)));
                }
            }
        } catch (Exception e) {
            out = new JSONObject();
            try {
                out.put("errors", new JSONArray().put(new JSONObject().put("message", String.valueOf(e))));
            } catch (Exception ignored) {
            }
        }
        try {
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.close();
    }

    private static Map<String, String> decode(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.putIfAbsent(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static Field parse(String query) {
        Document doc;
        try {
            doc = Parser.parse(query);
        } catch (InvalidSyntaxException e) {
            // get_record with no columns sends an empty selection "{  }", which GraphQL does not allow.
            doc = Parser.parse(query.replaceAll("\\)\\s*\\{\\s*}", ")"));
        }
        OperationDefinition op = (OperationDefinition) doc.getDefinitions().get(0);
        return (Field) op.getSelectionSet().getSelections().get(0);
    }

    private static Object value(Value<?> v) throws Exception {
        if (v instanceof StringValue) return ((StringValue) v).getValue();
        if (v instanceof IntValue) return ((IntValue) v).getValue().intValue();
        if (v instanceof FloatValue) return ((FloatValue) v).getValue().doubleValue();
        if (v instanceof BooleanValue) return ((BooleanValue) v).isValue();
        if (v instanceof EnumValue) return ((EnumValue) v).getName();
        if (v instanceof ObjectValue) {
            JSONObject o = new JSONObject();
            for (ObjectField f : ((ObjectValue) v).getObjectFields()) o.put(f.getName(), value(f.getValue()));
            return o;
        }
        if (v instanceof ArrayValue) {
            JSONArray a = new JSONArray();
            for (Value<?> e : ((ArrayValue) v).getValues()) a.put(value(e));
            return a;
        }
        return JSONObject.NULL;
    }

    private Object run(Field f) throws Exception {
        JSONObject a = new JSONObject();
        for (Argument arg : f.getArguments()) a.put(arg.getName(), value(arg.getValue()));
        String m = a.optString("module");
        SelectionSet sel = f.getSelectionSet();
        switch (f.getName()) {
            case "get_menu": return menu();
            case "get_filters": return filters(m);
            case "get_schema": return schema(m);
            case "get_records": return getRecords(m, a, sub(sel, "records"));
            case "get_users": return users(a.optBoolean("groups"));
            case "global_search": return search(a);
            case "get_record": return project(find(m, a.getInt("id")), sel);
            case "get_module_relations": return relations(m);
            case "get_related_records": return related(m, a, sub(sel, "related_records"));
            case "delete_record": return delete(m, a.getInt("id"));
            case "process": return process(m, a);
            case "calendar_view": return calendar(a.optString("date"), a.optBoolean("day"));
            case "widget_info": return widget(a.optString("name"));
            case "nearby_records": return nearby(m, a.optDouble("latitude"), a.optDouble("longitude"));
            default: throw new IllegalArgumentException("Unknown operation " + f.getName());
        }
    }

    private JSONObject def(String m) throws Exception {
        if (!modules.has(m)) throw new IllegalArgumentException("Unknown module " + m);
        return modules.getJSONObject(m);
    }

    private List<JSONObject> records(String m) throws Exception {
        def(m);
        return records.get(m);
    }

    private JSONObject find(String m, int id) throws Exception {
        for (JSONObject r : records(m)) if (r.getInt("id") == id) return r;
        throw new IllegalArgumentException("No " + m + " record " + id);
    }

    private String label(String m, JSONObject r) throws Exception {
        JSONArray names = def(m).getJSONArray("nameFields");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < names.length(); i++) {
            String v = r.optString(names.getString(i));
            if (!v.isEmpty()) s.append(s.length() > 0 ? " " : "").append(v);
        }
        return s.toString();
    }

    private static SelectionSet sub(SelectionSet sel, String name) {
        if (sel != null) for (Selection<?> s : sel.getSelections()) if (s instanceof Field && ((Field) s).getName().equals(name)) return ((Field) s).getSelectionSet();
        return null;
    }

    /** The record's values for the selected columns ("" when it has none), or the whole record without a selection. */
    private static JSONObject project(JSONObject r, SelectionSet sel) throws Exception {
        if (sel == null) return new JSONObject(r.toString());
        JSONObject o = new JSONObject();
        for (Selection<?> s : sel.getSelections()) {
            String n = ((Field) s).getName();
            o.put(n, r.has(n) ? r.get(n) : "");
        }
        return o;
    }

    private JSONObject menu() throws Exception {
        JSONObject menu = seed.getJSONObject("menu");
        JSONArray main = new JSONArray(), more = new JSONArray();
        for (int i = 0; i < menu.getJSONArray("Main").length(); i++) {
            JSONArray section = menu.getJSONArray("Main").getJSONArray(i);
            JSONArray info = new JSONArray();
            for (int j = 0; j < section.getJSONArray(1).length(); j++) info.put(nameLabel(section.getJSONArray(1).getString(j)));
            main.put(new JSONObject().put("section", section.getString(0)).put("module_info", info));
        }
        for (int i = 0; i < menu.getJSONArray("More").length(); i++) more.put(nameLabel(menu.getJSONArray("More").getString(i)));
        return new JSONObject().put("Main", main).put("More", more);
    }

    private JSONObject nameLabel(String m) throws Exception {
        return new JSONObject().put("name", m).put("label", def(m).optString("label", m));
    }

    private List<String> menuModules() throws Exception {
        List<String> list = new ArrayList<>();
        JSONObject menu = menu();
        for (int i = 0; i < menu.getJSONArray("Main").length(); i++) {
            JSONArray info = menu.getJSONArray("Main").getJSONObject(i).getJSONArray("module_info");
            for (int j = 0; j < info.length(); j++) list.add(info.getJSONObject(j).getString("name"));
        }
        for (int i = 0; i < menu.getJSONArray("More").length(); i++) list.add(menu.getJSONArray("More").getJSONObject(i).getString("name"));
        return list;
    }

    /** Every module has the filter "All" (id 1); the seed's filters [id, name, field, value] go to Shared. */
    private JSONObject filters(String m) throws Exception {
        JSONArray shared = new JSONArray(), extra = def(m).optJSONArray("filters");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            shared.put(new JSONObject().put("id", extra.getJSONArray(i).getInt(0)).put("name", extra.getJSONArray(i).getString(1)).put("default", false));
        }
        JSONArray mine = new JSONArray().put(new JSONObject().put("id", 1).put("name", "All").put("default", true));
        return new JSONObject().put("Mine", mine).put("Shared", shared).put("Others", new JSONArray());
    }

    private JSONObject schema(String m) throws Exception {
        JSONArray fields = new JSONArray(), compact = def(m).getJSONArray("fields");
        for (int i = 0; i < compact.length(); i++) {
            JSONArray c = compact.getJSONArray(i);
            String type = c.getString(2), flags = c.optString(3);
            JSONArray extra = c.optJSONArray(4), picklist = new JSONArray();
            for (int j = 0; type.endsWith("picklist") && j < extra.length(); j++) {
                JSONArray pair = extra.optJSONArray(j);
                String label = pair != null ? pair.getString(0) : extra.getString(j);
                picklist.put(new JSONObject().put("label", label).put("value", pair != null ? pair.getString(1) : label));
            }
            JSONObject t = new JSONObject().put("name", type).put("refersTo", type.equals("reference") ? extra : new JSONArray())
                    .put("defaultValue", "").put("format", type.equals("date") ? "yyyy-mm-dd" : "").put("picklistValues", picklist);
            fields.put(new JSONObject().put("name", c.getString(0)).put("label", c.getString(1))
                    .put("headerfield", flags.contains("H")).put("summaryfield", flags.contains("S")).put("editable", !flags.contains("R"))
                    .put("nullable", !flags.contains("M")).put("mandatory", flags.contains("M")).put("default", "").put("type", t));
        }
        return new JSONObject().put("nameFields", def(m).getJSONArray("nameFields")).put("createable", true).put("updateable", true).put("fields", fields);
    }

    private JSONObject getRecords(String m, JSONObject a, SelectionSet sel) throws Exception {
        List<JSONObject> list = new ArrayList<>(records(m));
        JSONArray extra = def(m).optJSONArray("filters");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            JSONArray c = extra.getJSONArray(i);
            if (c.getInt(0) == a.optInt("filter_id")) list.removeIf(r -> !r.optString(c.optString(2)).equals(c.optString(3)));
        }
        if (a.has("search_key")) list.removeIf(r -> !r.optString(a.optString("search_key")).equals(a.optString("search_value")));
        String order = a.optString("order_by", "modifiedtime");
        Comparator<JSONObject> cmp = Comparator.comparing((JSONObject r) -> r.optString(order).toLowerCase()).thenComparingInt(r -> r.optInt("id"));
        list.sort("desc".equalsIgnoreCase(a.optString("sort_by")) ? cmp.reversed() : cmp);
        return page(list, a.optInt("page", 1), a.optInt("limit", 100), sel, "records");
    }

    private static JSONObject page(List<JSONObject> list, int page, int limit, SelectionSet sel, String key) throws Exception {
        JSONArray out = new JSONArray();
        int from = Math.max(0, (page - 1) * limit);
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.put(project(list.get(i), sel));
        return new JSONObject().put("moreRecords", from + limit < list.size()).put(key, out);
    }

    private JSONObject users(boolean groups) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject u : records("Users")) out.put(new JSONObject().put("id", String.valueOf(u.getInt("id"))).put("label", u.getString("label")));
        for (int i = 0; groups && i < seed.getJSONArray("groups").length(); i++) out.put(seed.getJSONArray("groups").get(i));
        return new JSONObject().put("response", out);
    }

    private JSONObject search(JSONObject a) throws Exception {
        String value = a.optString("value").toLowerCase();
        JSONArray results = new JSONArray();
        for (String m : a.has("searchModule") ? List.of(a.getString("searchModule")) : menuModules()) {
            JSONArray data = new JSONArray();
            for (JSONObject r : records(m)) {
                String label = label(m, r);
                if (!label.toLowerCase().contains(value)) continue;
                JSONObject d = new JSONObject().put("label", label).put("crmid", r.getInt("id"));
                if (r.has("unit_price")) d.put("unit_price", r.get("unit_price"));
                data.put(d);
            }
            if (data.length() > 0 || a.has("searchModule")) results.put(new JSONObject().put("module", m).put("data", data));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject relations(String m) throws Exception {
        JSONArray out = new JSONArray(), rel = def(m).optJSONArray("relations");
        for (int i = 0; rel != null && i < rel.length(); i++) {
            out.put(new JSONObject().put("module_name", rel.getString(i)).put("label", def(rel.getString(i)).optString("label", rel.getString(i))));
        }
        return new JSONObject().put("relations", out);
    }

    /** Records of related_module linked to the parent, or pointing to it (or it to them) by a reference field. */
    private JSONObject related(String m, JSONObject a, SelectionSet sel) throws Exception {
        JSONObject parent = find(m, a.getInt("id"));
        String rm = a.getString("related_module");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : records(rm)) {
            int pid = parent.getInt("id"), rid = r.getInt("id");
            boolean linked = refersTo(rm, r, pid) || refersTo(m, parent, rid);
            for (int[] l : links) linked |= (l[0] == pid && l[1] == rid) || (l[0] == rid && l[1] == pid);
            if (linked) list.add(r);
        }
        return page(list, a.optInt("page", 1), 20, sel, "related_records");
    }

    private boolean refersTo(String m, JSONObject r, int id) throws Exception {
        JSONArray fields = def(m).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONArray c = fields.getJSONArray(i);
            if (c.getString(2).equals("reference") && r.optString(c.getString(0)).equals(String.valueOf(id))) return true;
        }
        return false;
    }

    private boolean delete(String m, int id) throws Exception {
        boolean removed = records(m).removeIf(r -> r.optInt("id") == id);
        if (removed) links.removeIf(l -> l[0] == id || l[1] == id);
        return removed;
    }

    /** Creates a record from data, or updates record id when the mutation carries one; answers the id. */
    private String process(String m, JSONObject a) throws Exception {
        JSONObject data = a.optJSONObject("data") != null ? a.getJSONObject("data") : new JSONObject();
        JSONObject r;
        if (a.has("id")) {
            r = find(m, a.getInt("id"));
        } else {
            r = new JSONObject().put("id", nextId++).put("starred", "0");
            records(m).add(r);
        }
        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("id")) r.put(key, data.get(key));
        }
        r.put("modifiedtime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return String.valueOf(r.getInt("id"));
    }

    /** day false: event counts per day of the month of date ("2024-3-01"); day true: the events of date ("2024-03-05"). */
    private JSONObject calendar(String date, boolean day) throws Exception {
        String[] p = date.split("-");
        LocalDate d = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        JSONArray out = new JSONArray();
        if (day) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject r : records("Calendar")) if (r.optString("date_start").equals(d.toString())) list.add(r);
            list.sort(Comparator.comparing(r -> r.optString("time_start")));
            for (JSONObject r : list) {
                out.put(new JSONObject().put("id", String.valueOf(r.getInt("id"))).put("title", r.optString("subject"))
                        .put("startTime", hhmm(r.optString("time_start"))).put("endTime", hhmm(r.optString("time_end"))));
            }
        } else {
            TreeMap<LocalDate, Integer> counts = new TreeMap<>();
            for (JSONObject r : records("Calendar")) {
                if (r.optString("date_start").startsWith(YearMonth.from(d) + "-")) counts.merge(LocalDate.parse(r.optString("date_start")), 1, Integer::sum);
            }
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern(seed.getJSONObject("me").getString("date_format").replace("mm", "MM"));
            for (Map.Entry<LocalDate, Integer> e : counts.entrySet()) out.put(new JSONObject().put("count", e.getValue()).put("date", e.getKey().format(fmt)));
        }
        return new JSONObject().put("events", out);
    }

    private static String hhmm(String time) {
        return time.length() >= 5 ? time.substring(0, 5) : time;
    }

    /** Counts the widget's module records per value of its field; sales persons are labelled with the user's name. */
    private JSONObject widget(String name) throws Exception {
        String[] w = WIDGETS.get(name);
        if (w == null) throw new IllegalArgumentException("Unknown widget " + name);
        TreeMap<String, Integer> counts = new TreeMap<>();
        for (JSONObject r : records(w[0])) if (!r.optString(w[1]).isEmpty()) counts.merge(r.optString(w[1]), 1, Integer::sum);
        Map<String, String> owners = new HashMap<>();
        JSONArray users = users(true).getJSONArray("response");
        for (int i = 0; i < users.length(); i++) owners.put(users.getJSONObject(i).getString("id"), users.getJSONObject(i).getString("label"));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String label = w[1].equals("assigned_user_id") ? owners.getOrDefault(e.getKey(), e.getKey()) : e.getKey();
            out.put(new JSONObject().put("count", e.getValue()).put("value", e.getKey()).put("label", label));
        }
        return new JSONObject().put("data", out);
    }

    /** Records of the module within 50 km of the point, nearest first. */
    private JSONObject nearby(String m, double lat, double lon) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : records(m)) if (r.has("latitude") && r.has("longitude") && km(r, lat, lon) <= 50) list.add(r);
        list.sort(Comparator.comparingDouble(r -> km(r, lat, lon)));
        JSONArray out = new JSONArray();
        for (JSONObject r : list) {
            StringBuilder address = new StringBuilder();
            for (String k : new String[]{"mailingstreet", "mailingcity", "mailingzip", "mailingcountry"}) {
                if (!r.optString(k).isEmpty()) address.append(address.length() > 0 ? ", " : "").append(r.optString(k));
            }
            out.put(new JSONObject().put("id", String.valueOf(r.getInt("id"))).put("label", label(m, r)).put("address", address.toString()));
        }
        return new JSONObject().put("records", out);
    }

    private static double km(JSONObject r, double lat, double lon) {
        double lat2 = r.optDouble("latitude"), dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(r.optDouble("longitude") - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
