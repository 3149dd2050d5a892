/*
 * Part of the replacement server standing in for the real dispatch platform.
 * Soap: the SOAP 1.1 web service at /PttService (any namespace or SOAPAction prefix; dispatch on
 * the Body's method element). Each reply is <M>Response><M>Result> with JSON or plain text, taken
 * from the data file and the state that earlier calls changed. Also a small group-location page.
 */
package pttserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pttserver.PttServer.Group;
import pttserver.PttServer.User;

final class Soap {
    private final PttServer srv;
    private final List<Map<String, Object>> cases = new ArrayList<>(), patrolPoints = new ArrayList<>(), patrolLogs = new ArrayList<>(),
            patrolMedia = new ArrayList<>(), tasks = new ArrayList<>(), warnings = new ArrayList<>(), collects = new ArrayList<>();
    private final Map<Integer, Set<Integer>> warnSeen = new HashMap<>();
    private final List<String> videoUsers = new ArrayList<>();
    private final long born = System.currentTimeMillis();
    private int nextId = 1;
    private boolean loaded;

    Soap(PttServer srv) { this.srv = srv; }

    void handle(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Http.reply(ex, 200, "text/xml", "<?xml version=\"1.0\"?><definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" name=\"PttService\"/>");
            return;
        }
        String method, ns, result;
        Map<String, String> p = new HashMap<>();
        try {
            String xml = new String(Http.body(ex), StandardCharsets.UTF_8);
            Matcher body = Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>").matcher(xml);
            Matcher m = Pattern.compile("<(?:([\\w.-]+):)?([\\w.-]+)([^>]*?)(/?)>").matcher(xml);
            if (!body.find() || !m.find(body.end())) throw new IllegalArgumentException("no SOAP body or method");
            method = m.group(2);
            String prefix = m.group(1) == null ? "" : ":" + m.group(1);
            Matcher n = Pattern.compile("xmlns" + prefix + "=\"([^\"]*)\"").matcher(m.group(3));
            if (!n.find()) n = Pattern.compile("xmlns" + prefix + "=\"([^\"]*)\"").matcher(xml);
            ns = n.find() ? n.group(1) : "http://www.vendor.example/";
            if (m.group(4).isEmpty()) {
                int close = xml.indexOf("</" + (m.group(1) == null ? "" : m.group(1) + ":") + method, m.end());
                Matcher c = Pattern.compile("<(?:[\\w.-]+:)?([\\w.-]+)[^>]*?(?:/>|>(.*?)</(?:[\\w.-]+:)?\\1\\s*>)", Pattern.DOTALL)
                        .matcher(xml.substring(m.end(), close < 0 ? xml.length() : close));
                while (c.find()) p.put(c.group(1).toLowerCase(), c.group(2) == null ? "" : unesc(c.group(2)).trim());
            }
            result = call(method, p);
        } catch (Exception e) {
            PttServer.log("soap: " + e);
            Http.reply(ex, 500, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(e.toString()) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
            return;
        }
        Http.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method + "Result>" + esc(result) + "</" + method
                + "Result></" + method + "Response></soap:Body></soap:Envelope>");
    }

    /** XML text to plain text: the five named entities, numeric references and CDATA. */
    static String unesc(String s) {
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) return s.substring(9, s.length() - 3);
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|amp|quot|apos);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
                    : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        return m.appendTail(b).toString();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String w(Object o) { return Json.write(o); }

    private static int ip(Map<String, String> p, String k) { return PttServer.toInt(p.getOrDefault(k, ""), 0); }

    private User cred(Map<String, String> p) {
        String a = p.getOrDefault("username", p.getOrDefault("ua", p.getOrDefault("currentusername", "")));
        return srv.auth(a, p.getOrDefault("password", p.getOrDefault("psw", "")));
    }

    private List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        for (String x : s.split(",")) { int v = PttServer.toInt(x, 0); if (v != 0) l.add(v); }
        return l;
    }

    /** Table rows mapped onto keys (a key ending in '#' is an int column). */
    private List<Map<String, Object>> table(String sec, String... keys) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (String[] r : srv.rows(sec)) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++)
                if (keys[i].endsWith("#")) m.put(keys[i].substring(0, keys[i].length() - 1), PttServer.ia(r, i));
                else m.put(keys[i], srv.expand(PttServer.at(r, i)));
            l.add(m);
        }
        return l;
    }

    private synchronized void loadState() {
        if (loaded) return;
        loaded = true;
        patrolPoints.addAll(table("patrolpoints", "ID#", "PlanID#", "Type#", "Name", "Code", "PNo", "Address", "Lng", "Lat", "DepartID#"));
        warnings.addAll(table("warnings", "ID#", "Type#", "TypeDesc", "Messsage", "FireTime", "UserName", "UserPhone", "DepartID#"));
        for (Map<String, Object> w : warnings) nextId = Math.max(nextId, (Integer) w.get("ID") + 1);
        for (Map<String, Object> w : patrolPoints) nextId = Math.max(nextId, (Integer) w.get("ID") + 1);
    }

    synchronized String call(String method, Map<String, String> p) {
        loadState();
        User u;
        switch (method.toLowerCase()) {
            // ---- login and settings
            case "getsyssettings3": case "getsyssettings2": case "getsyssettings":
                return w(srv.sysSettings());
            case "getpersonauthority": {
                Set<String> a = new LinkedHashSet<>();
                for (String[] r : srv.rows("authorities"))
                    if (PttServer.at(r, 0).equals("*") || PttServer.ia(r, 0) == ip(p, "personid"))
                        for (String x : PttServer.at(r, 1).split(",")) if (!x.trim().isEmpty()) a.add(x.trim());
                return w(a);
            }
            case "getpttkeysetting": return w(table("pttkeys", "Type#", "KeyName", "ParamName"));
            case "getrailwaydirection": return w(table("railwaydirections", "Id#", "Name"));
            case "getrailwaygathertype": return w(table("railwaygathertypes", "Id#", "Name"));
            case "getequipmentlist": return w(table("equipment", "code#", "label", "detail", "path", "size#"));
            case "getrailwaychannellist": {
                List<Map<String, Object>> l = table("channels", "id#", "name");
                for (Map<String, Object> m : l) { m.put("label", m.get("name")); m.put("count", 0); }
                return w(l);
            }
            case "getwebmainbtn": return w(table("webbuttons", "Sort#", "Name", "WebUri", "ImageUri"));
            case "getuploadpictype": return w(table("pictypes", "Key#", "Value"));
            case "getdictvalue": {
                List<Map<String, Object>> l = new ArrayList<>();
                for (String[] r : srv.rows("dict")) if (PttServer.ia(r, 0) == ip(p, "dicttype")) l.add(Json.map("Key", PttServer.ia(r, 1), "Value", PttServer.at(r, 2)));
                return w(l);
            }
            case "changepassword": {
                u = srv.byAccount(p.getOrDefault("username", ""));
                if (u == null) return "-2";
                if (!u.password.equals(p.getOrDefault("oldpass", ""))) return "-1";
                u.password = p.getOrDefault("newpass", "");
                return "0";
            }
            case "getlastverson3": case "getlastverson": {
                for (String[] r : srv.rows("version")) {
                    float code = Float.parseFloat(PttServer.at(r, 0));
                    if (code > Float.parseFloat(p.getOrDefault("myversoncode", "0")))
                        return w(Json.map("VersonCode", (double) code, "FileSize", PttServer.at(r, 1), "Explain", PttServer.at(r, 2),
                                "IsForce", "1".equals(PttServer.at(r, 3)) || "true".equals(PttServer.at(r, 3)), "URL", srv.expand(PttServer.at(r, 4))));
                }
                return "";
            }
            case "getstime": return PttServer.now();
            case "addvideouser": videoUsers.add(p.getOrDefault("username", "")); return "1";
            // ---- groups
            case "getuserpttgroups": {
                u = cred(p);
                List<Object> l = new ArrayList<>();
                if (u != null) for (Group g : srv.groupsOf(u)) l.add(srv.groupJson(g, "true".equalsIgnoreCase(p.get("orgbydepart"))));
                return w(l);
            }
            case "syncpttgroups": {
                u = cred(p);
                String last = p.getOrDefault("lastsynctime", "");
                List<Map<String, Object>> l = new ArrayList<>();
                if (u != null) {
                    for (Group g : srv.groupsOf(u)) if (g.utime.compareTo(last) > 0) l.add(srv.groupJson(g, false));
                    for (Map<String, Object> d : srv.deletedGroups)
                        if (((List<?>) d.get("Members")).contains(u.id) && d.get("UTime").toString().compareTo(last) > 0) l.add(d);
                }
                l.sort((a, b) -> a.get("UTime").toString().compareTo(b.get("UTime").toString()));
                return w(l.subList(0, Math.min(10, l.size())));
            }
            case "getparentorgtree": {
                boolean byDepart = "true".equalsIgnoreCase(p.get("orgbydepart"));
                Map<Integer, String[]> all = new LinkedHashMap<>();
                for (String[] r : srv.rows(byDepart ? "departs" : "orgs")) all.put(PttServer.ia(r, 0), r);
                Set<Integer> want = new LinkedHashSet<>();
                for (int id : ids(p.getOrDefault("orgids", "")))
                    for (int c = id; all.containsKey(c) && want.add(c); ) c = PttServer.ia(all.get(c), byDepart ? 2 : 1);
                List<Object> l = new ArrayList<>();
                for (int id : want) {
                    String[] r = all.get(id);
                    l.add(byDepart ? Json.map("ID", id, "PID", PttServer.ia(r, 2), "Name", PttServer.at(r, 1), "Code", "", "Sort", PttServer.ia(r, 3))
                            : Json.map("ID", id, "PID", PttServer.ia(r, 1), "Name", PttServer.at(r, 2), "Code", PttServer.at(r, 3), "Sort", PttServer.ia(r, 4)));
                }
                return w(l);
            }
            case "getpttgrouppersonsloop": case "syncgperson": {
                if (cred(p) == null) return "[]";
                int gid = ip(p, p.containsKey("gid") ? "gid" : "groupid"), last = ip(p, "lastpersonid");
                Group g = srv.getGroup(gid);
                List<Object> l = new ArrayList<>();
                if (g != null) {
                    List<Integer> ms = new ArrayList<>(g.members);
                    ms.sort(null);
                    for (int id : ms) if (id > last && l.size() < 80 && srv.user(id) != null) l.add(srv.personJson(srv.user(id), gid));
                }
                return w(l);
            }
            case "getpersonstatus": case "getpersonstatus2": {
                List<Object> l = new ArrayList<>();
                for (int id : ids(p.getOrDefault("pids", ""))) {
                    User x = srv.user(id);
                    if (x != null) l.add(Json.map("PID", id, "GID", x.currentGroup, "Stat", srv.status(x, ip(p, "groupid"))));
                }
                return w(l);
            }
            case "changemonitorgroup": case "activemonitorgroup": case "cancelmonitorgroup": {
                u = cred(p);
                if (u == null) return "false";
                synchronized (srv) {
                    int cur = ip(p, "currentgroupid");
                    for (int gid : ids(p.getOrDefault("groupid", ""))) {
                        Group g = srv.getGroup(gid);
                        if (g == null || !g.members.contains(u.id)) return "false";
                        if (method.equalsIgnoreCase("cancelmonitorgroup")) { u.monitors.remove(gid); srv.releaseFloor(u, gid); continue; }
                        if (method.equalsIgnoreCase("changemonitorgroup")) {
                            if (u.currentGroup != gid) srv.releaseFloor(u, u.currentGroup);
                            u.currentGroup = gid;
                        } else u.monitors.add(gid);
                    }
                    Group cg = srv.getGroup(cur);
                    if (cur > 0 && cg != null && cg.members.contains(u.id)) u.currentGroup = cur;
                }
                return "true";
            }
            case "createtempgroup2": case "createtempgroup": return String.valueOf(createTempGroup(cred(p), p));
            case "deletegroup": {
                u = cred(p);
                Group g = srv.getGroup(ip(p, "gid"));
                return String.valueOf(u != null && g != null && g.members.contains(u.id) && srv.deleteGroup(g.id));
            }
            // ---- contacts and users
            case "getqytxldepart": {
                List<Object> l = new ArrayList<>();
                for (String[] r : srv.rows("departs")) {
                    int id = PttServer.ia(r, 0);
                    l.add(Json.map("ID", id, "Name", PttServer.at(r, 1), "ParentID", PttServer.ia(r, 2), "SortIndex", PttServer.ia(r, 3),
                            "SyncTime", PttServer.now(), "Persons", departPersons(id)));
                }
                return w(l);
            }
            case "getqytxlperson": {
                List<Object> l = new ArrayList<>();
                for (int d : ids(p.getOrDefault("departids", ""))) l.addAll(departPersons(d));
                return w(l);
            }
            case "queryusers": {
                if (cred(p) == null) return "[]";
                String q = p.getOrDefault("usernameorresnametoquery", "");
                int page = Math.max(1, ip(p, "pagenum")), size = ip(p, "pagesize") > 0 ? ip(p, "pagesize") : 100;
                List<Object> l = new ArrayList<>();
                synchronized (srv) {
                    for (User x : srv.users.values()) if (x.account.contains(q) || x.name.contains(q)) l.add(srv.personJson(x, x.currentGroup));
                }
                return w(l.subList(Math.min(l.size(), (page - 1) * size), Math.min(l.size(), page * size)));
            }
            case "getadminaccounts": {
                boolean on = !"false".equalsIgnoreCase(p.get("online")), off = "true".equalsIgnoreCase(p.get("offline"));
                List<Object> l = new ArrayList<>();
                for (String[] r : srv.rows("consoles")) {
                    User x = srv.byAccount(PttServer.at(r, 1));
                    boolean online = "1".equals(PttServer.at(r, 5)) || x != null && x.isOnline();
                    if (online ? on : off)
                        l.add(Json.map("ID", PttServer.ia(r, 0), "UserName", PttServer.at(r, 1), "DepartID", PttServer.at(r, 2), "DepartName", PttServer.at(r, 3),
                                "ParentDepartID", PttServer.at(r, 4), "Online", online ? "1" : "0"));
                }
                return w(l);
            }
            // ---- weather, earthquakes, warnings
            case "getcityweatherinfo": {
                String city = p.getOrDefault("city", "");
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> m : table("weather", "City", "Date", "Weather", "Wind", "CurrTemp", "Temp", "Pm25", "DayPicUrl", "NightPicUrl"))
                    if (!city.isEmpty() && (city.contains(m.get("City").toString()) || m.get("City").toString().contains(city))) {
                        m.put("CurrentTemperature", m.get("CurrTemp"));
                        m.put("temperature", m.get("Temp"));
                        m.put("DayPictureUrl", m.get("DayPicUrl"));
                        m.put("NightPictureUrl", m.get("NightPicUrl"));
                        m.put("GetTime", PttServer.now());
                        l.add(m);
                    }
                return l.isEmpty() ? "null" : w(l);
            }
            case "syncearthquakeinfo": {
                String last = p.getOrDefault("lastsynctime", "");
                List<Map<String, Object>> l = new ArrayList<>();
                for (Map<String, Object> m : table("earthquakes", "ID#", "Time", "Address", "Level", "Lat", "Lng", "Depth")) {
                    String t = m.get("Time").toString();       // "-Nh": N hours before the server started
                    if (t.matches("-\\d+h")) m.put("Time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(born - Long.parseLong(t.substring(1, t.length() - 1)) * 3600000L)));
                    if (m.get("Time").toString().compareTo(last) > 0) l.add(m);
                }
                return w(l);
            }
            case "getnewwarn": case "getmywlalarm": {
                u = method.equalsIgnoreCase("getnewwarn") ? srv.user(ip(p, "uid")) : cred(p);
                if (u == null) return "[]";
                Set<Integer> seen = warnSeen.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> m : warnings) {
                    int d = (Integer) m.get("DepartID");
                    if ((d == 0 || d == u.departId) && seen.add((Integer) m.get("ID"))) {
                        Map<String, Object> c = new LinkedHashMap<>(m);
                        c.put("Message", m.get("Messsage"));       // WarnInfoPacket has Messsage, WeiLanAlarmPacket Message
                        l.add(c);
                    }
                }
                return w(l);
            }
            case "getnotifydata": {
                for (Map<String, Object> m : warnings)
                    if (m.get("Type").equals(ip(p, "type")) && m.get("ID").toString().equals(p.getOrDefault("key", ""))) return w(m);
                return "";
            }
            case "reportwarnpacket": {
                Map<String, Object> m = Json.obj(p.getOrDefault("warnjson", ""));
                m.put("ID", nextId++);
                m.put("DepartID", ip(p, "departid"));
                if (!m.containsKey("Type")) m.put("Type", 0);
                warnings.add(m);
                synchronized (srv) {                        // pushed at once to the department's online users
                    for (User x : srv.users.values())
                        if (x.link != null && (ip(p, "departid") == 0 || x.departId == ip(p, "departid"))) {
                            warnSeen.computeIfAbsent(x.id, k -> new LinkedHashSet<>()).add((Integer) m.get("ID"));
                            x.link.sendJson(warnPacket(m));
                        }
                }
                return "true";
            }
            // ---- patrol, cases, data collection
            case "getpatrolplan": {
                int pid = ip(p, "personid");
                List<Object> l = new ArrayList<>();
                for (String[] r : srv.rows("patrolplans")) {
                    List<Integer> who = ids(PttServer.at(r, 4));
                    if (!who.isEmpty() && !who.contains(pid)) continue;
                    int plan = PttServer.ia(r, 0);
                    List<Object> times = new ArrayList<>(), points = new ArrayList<>();
                    for (String[] t : srv.rows("patroltimes"))
                        if (PttServer.ia(t, 1) == plan) times.add(Json.map("ID", PttServer.ia(t, 0), "StartTime", PttServer.at(t, 2), "EndTime", PttServer.at(t, 3)));
                    for (Map<String, Object> pt : patrolPoints) if (pt.get("PlanID").equals(plan)) points.add(pt);
                    l.add(Json.map("ID", plan, "Name", PttServer.at(r, 1), "ScheduleType", PttServer.ia(r, 2), "Week", PttServer.at(r, 3), "Times", times, "Points", points));
                }
                return w(l);
            }
            case "savepatrolpoint2": case "savepatrolpoint": {
                Map<String, Object> m = Json.obj(p.getOrDefault("pointjsonstr", ""));
                int id = Json.num(m, "ID");
                Map<String, Object> old = null;
                for (Map<String, Object> pt : patrolPoints) if (pt.get("ID").equals(id)) old = pt;
                if (old == null) { old = Json.map("ID", id = nextId++, "PlanID", 0); patrolPoints.add(old); }
                for (String k : new String[]{"Type", "Name", "Code", "PNo", "Address", "Lng", "Lat", "DepartID"})
                    if (Json.get(m, k) != null) old.put(k, k.equals("Type") || k.equals("DepartID") ? (Object) Json.num(m, k) : Json.str(m, k));
                return w(Json.map("Result", true, "Message", String.valueOf(id), "Data", String.valueOf(id)));
            }
            case "addpatrolplanlog2": case "addpatrolplanlog": {
                Map<String, Object> m = Json.obj(p.getOrDefault("logjsonstr", ""));
                int id = nextId++;
                m.put("ServerID", id);
                patrolLogs.add(m);
                return w(Json.map("Result", true, "Message", String.valueOf(id), "Data", String.valueOf(id)));
            }
            case "webserviceaction": {
                if (ip(p, "action") != 3) return w(Json.map("Result", false, "Message", "不支持的操作", "Data", ""));
                Map<String, Object> m = Json.obj(p.getOrDefault("jsonstr", ""));
                int log = Json.num(m, "ServerLogID");
                boolean known = false;
                for (Map<String, Object> l : patrolLogs) known |= Json.num(l, "ServerID") == log;
                if (!known) return w(Json.map("Result", false, "Message", "巡检记录不存在", "Data", ""));
                patrolMedia.add(m);
                return w(Json.map("Result", true, "Message", "", "Data", ""));
            }
            case "reportcaseinfo": {
                Map<String, Object> m = Json.obj(p.getOrDefault("casejson", ""));
                String media = p.getOrDefault("mediajson", "");
                m.put("Medias", media.isEmpty() ? new ArrayList<>() : Json.parse(media));
                int id = nextId++;
                m.put("ID", id);
                cases.add(m);
                return w(Json.map("Result", true, "Message", "上报成功", "Data", String.valueOf(id)));
            }
            case "datacollectreport": {
                collects.add(new LinkedHashMap<>(p));
                return w(Json.map("IsSucceess", true, "Message", ""));
            }
            // ---- machine-tool tasks
            case "getmachinetooltask": case "getmachinetooltask2": {
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    Map<String, Object> t = tasks.get(i);
                    if (t.get("personid").equals(ip(p, "userid")) && (Integer) t.get("status") < 7) return w(t);
                }
                return "";
            }
            case "savemachinetooltask": case "savemachinetooltask2": {
                String uuid = p.getOrDefault("uuid", "");
                for (Map<String, Object> t : tasks)
                    if (!uuid.isEmpty() && uuid.equals(t.get("uuid"))) return w(Json.map("IsSucceesed", true, "Message", t.get("id").toString()));
                int id = nextId++;
                String railway = p.getOrDefault("railwayname", p.getOrDefault("railway", ""));
                String[] km = {p.getOrDefault("start", ""), p.getOrDefault("end", "")};
                String dname = "", dir = railway;
                for (String[] r : srv.rows("railwaydirections")) if (PttServer.at(r, 0).equals(railway)) dir = PttServer.at(r, 1);
                for (String[] r : srv.rows("departs")) if (PttServer.ia(r, 0) == ip(p, "departid")) dname = PttServer.at(r, 1);
                tasks.add(Json.map("id", id, "status", 0, "workDepartment", dname, "railDirection", dir, "startKilometer", km[0], "endKilometer", km[1],
                        "content", p.getOrDefault("content", ""), "inCommand", "", "outCommand", "", "start", km[0], "end", km[1], "uuid", uuid,
                        "railway", railway, "personid", ip(p, "personid"), "equipment", ""));
                return w(Json.map("IsSucceesed", true, "Message", String.valueOf(id)));
            }
            case "processmachinetooltask": {
                Map<String, Object> t = task(ip(p, "taskid"));
                if (t == null) return w(Json.map("IsSucceesed", false, "Message", "作业工单不存在"));
                int step = ip(p, "progressid");
                t.put("status", step);
                if (step == 1 || step == 4) t.put("equipment", p.getOrDefault("equipmentlist", ""));
                if (step == 3 || step == 6) t.put("channel", ip(p, "channelid"));
                if (step == 2 || step == 5) command(t, step);
                return w(Json.map("IsSucceesed", true, "Message", ""));
            }
            case "getmachinetooltaskequipment": {
                Map<String, Object> t = task(ip(p, "taskid"));
                return t == null ? "" : t.get("equipment").toString();
            }
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private List<Object> departPersons(int depart) {
        List<Object> l = new ArrayList<>();
        synchronized (srv) { for (User x : srv.users.values()) if (x.departId == depart) l.add(srv.personJson(x, x.currentGroup)); }
        return l;
    }

    /** New temp group id, -3 when a peer is offline and the call is not forced, -1 otherwise failed. */
    private int createTempGroup(User u, Map<String, String> p) {
        if (u == null) return -1;
        List<Integer> peers = ids(p.getOrDefault("personids", ""));
        peers.remove((Integer) u.id);
        List<User> online = new ArrayList<>();
        for (int id : peers) {
            User x = srv.user(id);
            if (x == null) return -1;
            if (x.isOnline()) online.add(x);
        }
        if (peers.isEmpty() || online.size() < peers.size() && !"1".equals(p.get("isforce")) && !"true".equalsIgnoreCase(p.get("isforce"))) return peers.isEmpty() ? -1 : -3;
        String name = p.getOrDefault("groupname", "");
        Group g = srv.createTempGroup(u, name.isEmpty() ? u.name + "的临时组" : name, ip(p, "orgid"), peers);
        for (User x : online) {
            synchronized (srv) { x.monitors.add(g.id); }
            Link l = x.link;
            if (l != null) l.sendJson(Json.map("Class", "NTGP", "ID", g.id, "Name", g.name, "Type", 2, "OrgID", g.orgId,
                    "IsForce", "1".equals(p.get("isforce")), "Creater", u.name, "CreaterAccount", u.account));
        }
        srv.schedule(() -> {                       // after the creator has the id: the members' confirmations
            Link l = u.link;
            for (User x : online) if (l != null && x.isOnline())
                l.sendJson(Json.map("Class", "NTGConformP", "GID", g.id, "Result", true, "UserAccount", x.account, "CreaterAccount", u.account));
        }, 600);
        return g.id;
    }

    private Map<String, Object> task(int id) {
        for (Map<String, Object> t : tasks) if (t.get("id").equals(id)) return t;
        return null;
    }

    private void command(Map<String, Object> t, int action) {
        String key = action == 5 ? "outCommand" : "inCommand";
        if (t.get(key).toString().isEmpty()) t.put(key, (action == 5 ? "出网" : "入网") + "命令" + t.get("id") + "-" + (System.currentTimeMillis() / 1000 % 100000));
    }

    /** TCP RailwayCommandRequest: issues the task's entry (2) or exit (5) command number. */
    synchronized Map<String, Object> railwayCommand(User u, int taskId, int action) {
        Map<String, Object> t = task(taskId);
        String cmd = "";
        if (t != null && (action == 2 || action == 5)) { command(t, action); cmd = t.get(action == 5 ? "outCommand" : "inCommand").toString(); }
        return Json.map("Class", "RailwayCommandResponse", "ReceiverId", u.id, "TaskId", taskId, "Action", action, "Command", cmd);
    }

    /** /map/ditu.aspx?groupid= (GroupLocationURL) or ?phonenumber= (PersonLocationURL): member positions. */
    void mapPage(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery());
        List<User> l = new ArrayList<>();
        synchronized (srv) {
            Group g = srv.getGroup(PttServer.toInt(q.getOrDefault("groupid", ""), 0));
            if (g != null) for (int id : g.members) if (srv.user(id) != null) l.add(srv.user(id));
            User one = srv.byAccount(q.getOrDefault("phonenumber", ""));
            if (one != null) l.add(one);
        }
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>组员定位</title></head><body><table border=\"1\">"
                + "<tr><th>姓名</th><th>账号</th><th>状态</th><th>经度</th><th>纬度</th><th>时间</th></tr>");
        for (User x : l)
            b.append("<tr><td>").append(esc(x.name)).append("</td><td>").append(esc(x.account)).append("</td><td>").append(x.isOnline() ? "在线" : "离线")
                    .append("</td><td>").append(x.gpsTime.isEmpty() ? "" : x.lng).append("</td><td>").append(x.gpsTime.isEmpty() ? "" : x.lat)
                    .append("</td><td>").append(x.gpsTime).append("</td></tr>");
        Http.reply(ex, 200, "text/html", b.append("</table></body></html>").toString());
    }

    /** Reported cases, patrol logs and media (for tests and inspection). */
    synchronized List<Map<String, Object>> getCases() { return new ArrayList<>(cases); }

    /** A warning as pushed over TCP: type 1 (fence) as WeiLanAlarmPacket, others as WarnInfoPacket. */
    private static Map<String, Object> warnPacket(Map<String, Object> m) {
        Map<String, Object> c = new LinkedHashMap<>(m);
        boolean fence = Json.num(m, "Type") == 1;
        c.put("Class", fence ? "WeiLanAlarmPacket" : "WarnInfoPacket");
        if (fence) { c.put("Message", m.get("Messsage")); c.put("AlarmTime", m.get("FireTime")); }
        return c;
    }

    /** Stored records by kind: points, logs, media, tasks, warnings. */
    synchronized List<Map<String, Object>> records(String kind) {
        loadState();
        switch (kind) {
            case "points": return new ArrayList<>(patrolPoints);
            case "logs": return new ArrayList<>(patrolLogs);
            case "media": return new ArrayList<>(patrolMedia);
            case "tasks": return new ArrayList<>(tasks);
            default: return new ArrayList<>(warnings);
        }
    }
}
