/*
 * Replacement server standing in for the real dispatch platform (which is not available): it
 * serves on 127.0.0.1 what the app calls - the PTT TCP protocol (login, heartbeat, talk floor,
 * voice relay, JSON packets), PTT UDP (heartbeat answers, GPS reports, pushed packets), the SOAP
 * web service, the IM HTTP pages with /IMFile/ downloads, and the file-upload socket. Everything
 * comes from a text data file (see pttserver-data.txt) plus the state that calls change. Plain JDK.
 */
package pttserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PttServer {
    static final Charset GB = Charset.forName("GB2312");
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** A person of the data file plus its live state (link, UDP address, groups, position). */
    public static final class User {
        public int id, departId, sort, manageDepartId;
        public String account, password, name, duty, phone, sex;
        volatile Link link;
        volatile SocketAddress udp;
        volatile int currentGroup;
        final Set<Integer> monitors = new LinkedHashSet<>();
        final Set<Integer> gpsSubs = new LinkedHashSet<>();
        double lat, lng;
        String gpsTime = "";

        public boolean isOnline() { return link != null; }
        public int getCurrentGroup() { return currentGroup; }
        /** The last GPS report {lat, lng}, its time "yyyyMMddHHmmss" ("" before any), GPS subscriptions, UDP address known. */
        public double[] getPosition() { return new double[]{lat, lng}; }
        public String getGpsTime() { return gpsTime; }
        public boolean subscribesGps(int gid) { return gpsSubs.contains(gid); }
        public boolean hasUdpAddress() { return udp != null; }
    }

    /** A PTT group; type 1 normal, 2 temporary. */
    public static final class Group {
        public int id, type, orgId, departId, sort, creator;
        public String name, utime;
        public final List<Integer> members = new ArrayList<>();
    }

    static final class Floor {
        final User speaker;
        volatile long last = System.currentTimeMillis();
        Floor(User u) { speaker = u; }
    }

    final File dataFile;
    final File uploadDir;
    private int tcpPort, httpPort, udpPort, uploadPort;
    private long heartbeatMs = 20000, floorIdleMs = 30000;
    final Map<String, String> settings = new LinkedHashMap<>();
    final Map<String, List<String[]>> tables = new HashMap<>();
    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Group> groups = new TreeMap<>();
    final List<Map<String, Object>> deletedGroups = new ArrayList<>();
    final Map<Integer, Floor> floors = new HashMap<>();
    /** IP calls and camera uploads under way, by channel: the accepting CallResponsePacket. */
    final Map<String, Map<String, Object>> calls = new HashMap<>();
    final Set<Link> links = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private int nextGroupId = 10000;

    private ServerSocket tcpServer;
    private DatagramSocket udpSocket;
    private HttpServer httpServer;
    private ScheduledExecutorService timer;
    private ExecutorService pool;
    private volatile boolean running;
    final Soap soap = new Soap(this);
    final Im im = new Im(this);
    final Upload upload = new Upload(this);

    public PttServer(String dataFile) throws IOException { this(dataFile, 0, 0, 0, 0, null); }

    public PttServer(String dataFile, int tcpPort, int httpPort, int udpPort, int uploadPort) throws IOException {
        this(dataFile, tcpPort, httpPort, udpPort, uploadPort, null);
    }

    /** Ports of 0 pick a free loopback port; a null uploadDir is a new temp folder. */
    public PttServer(String dataFile, int tcpPort, int httpPort, int udpPort, int uploadPort, File uploadDir) throws IOException {
        this.dataFile = new File(dataFile);
        this.tcpPort = tcpPort;
        this.httpPort = httpPort;
        this.udpPort = udpPort;
        this.uploadPort = uploadPort;
        this.uploadDir = uploadDir != null ? uploadDir : Files.createTempDirectory("pttserver-upload").toFile();
        this.uploadDir.mkdirs();
        load();
    }

    public void setHeartbeatPeriod(long ms) { heartbeatMs = ms; }
    public void setFloorIdleTimeout(long ms) { floorIdleMs = ms; }
    public int getTcpPort() { return tcpPort; }
    public int getHttpPort() { return httpPort; }
    public int getUdpPort() { return udpPort; }
    public int getUploadPort() { return uploadPort; }
    public File getUploadDir() { return uploadDir; }

    public synchronized void start() throws IOException {
        if (running) return;
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pttserver"); t.setDaemon(true); return t; });
        timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "pttserver-timer"); t.setDaemon(true); return t; });
        tcpServer = new ServerSocket(tcpPort, 50, LOOPBACK);
        tcpPort = tcpServer.getLocalPort();
        udpSocket = new DatagramSocket(new InetSocketAddress(LOOPBACK, udpPort));
        udpPort = udpSocket.getLocalPort();
        ServerSocket up = new ServerSocket(uploadPort, 50, LOOPBACK);
        uploadPort = up.getLocalPort();
        httpServer = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 50);
        httpPort = httpServer.getAddress().getPort();
        httpServer.createContext("/", ex -> { try { route(ex); } finally { ex.close(); } });
        httpServer.setExecutor(pool);
        running = true;
        httpServer.start();
        upload.start(up, pool);
        pool.execute(() -> accept(tcpServer));
        pool.execute(this::udpLoop);
        timer.scheduleAtFixedRate(this::heartbeat, heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        try { tcpServer.close(); } catch (IOException ignored) { }
        udpSocket.close();
        upload.stop();
        httpServer.stop(0);
        timer.shutdownNow();
        for (Link l : links) l.close();
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- data file

    private void load() throws IOException {
        String sec = "";
        for (String raw : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String l = raw.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[") && l.endsWith("]")) { sec = l.substring(1, l.length() - 1).trim().toLowerCase(); continue; }
            if (sec.equals("settings")) {
                int e = l.indexOf('=');
                if (e > 0) settings.put(l.substring(0, e).trim(), l.substring(e + 1).trim());
                continue;
            }
            String[] f = l.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            tables.computeIfAbsent(sec, k -> new ArrayList<>()).add(f);
        }
        for (String[] r : rows("users")) {
            User u = new User();
            u.id = ia(r, 0); u.account = at(r, 1); u.password = at(r, 2); u.name = at(r, 3); u.departId = ia(r, 4);
            u.duty = at(r, 5); u.phone = at(r, 6); u.sex = at(r, 7); u.sort = ia(r, 8); u.manageDepartId = ia(r, 9);
            users.put(u.id, u);
        }
        for (String[] r : rows("groups")) {
            Group g = new Group();
            g.id = ia(r, 0); g.name = at(r, 1); g.type = ia(r, 2); g.orgId = ia(r, 3); g.departId = ia(r, 4); g.sort = ia(r, 5);
            for (String m : at(r, 6).split(",")) if (!m.trim().isEmpty()) g.members.add(Integer.parseInt(m.trim()));
            g.utime = stamp();
            groups.put(g.id, g);
            nextGroupId = Math.max(nextGroupId, g.id + 1);
        }
        for (User u : users.values()) u.currentGroup = firstGroup(u);
    }

    List<String[]> rows(String sec) { return tables.getOrDefault(sec, Collections.emptyList()); }

    static String at(String[] r, int i) { return i < r.length ? r[i] : ""; }

    static int ia(String[] r, int i) { return toInt(at(r, i), 0); }

    static int toInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    static String stamp() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /** Replaces {http} in data values with this server's HTTP base address. */
    String expand(String v) { return v.replace("{http}", "http://127.0.0.1:" + httpPort); }

    /** The settings as GetSysSettings3 returns them: the data file's plus the ports in use. */
    synchronized Map<String, Object> sysSettings() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : settings.entrySet()) m.put(e.getKey(), expand(e.getValue()));
        String ip = "127.0.0.1", http = String.valueOf(httpPort);
        for (String k : new String[]{"fileuploadserverip", "GPSReportServerIP", "IMServerIP", "WeatherServerIP"}) m.put(k, ip);
        m.put("webserviceport", http);
        m.put("WebService2Port", http);
        m.put("WeatherServerPort", http);
        m.put("IMServerPort", http);
        m.put("fileuploadserverport", String.valueOf(uploadPort));
        m.put("PTTServerUDPPort", String.valueOf(udpPort));
        m.put("GPSReportServerPort", String.valueOf(udpPort));
        m.remove("PTTServerIP");
        m.remove("PTTServerPort");
        return m;
    }

    // ---------------------------------------------------------------- users and groups

    synchronized User user(int id) { return users.get(id); }

    synchronized User byAccount(String account) {
        for (User u : users.values()) if (u.account.equals(account)) return u;
        return null;
    }

    /** The user named by an account or a numeric id text. */
    synchronized User byAccountOrId(String s) {
        User u = byAccount(s);
        return u != null ? u : users.get(toInt(s, -1));
    }

    /** Checks credentials; null when the account is unknown or the password wrong. */
    synchronized User auth(String account, String password) {
        User u = byAccount(account);
        return u != null && u.password.equals(password) ? u : null;
    }

    synchronized List<Group> groupsOf(User u) {
        List<Group> l = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(u.id)) l.add(g);
        l.sort((a, b) -> a.sort != b.sort ? a.sort - b.sort : a.id - b.id);
        return l;
    }

    private int firstGroup(User u) {
        List<Group> l = groupsOf(u);
        return l.isEmpty() ? 0 : l.get(0).id;
    }

    boolean listens(User u, int gid) { return u.link != null && (u.currentGroup == gid || u.monitors.contains(gid)); }

    /** Online members that hear group gid (their current or a monitored group). */
    synchronized List<User> listeners(int gid) {
        List<User> l = new ArrayList<>();
        Group g = groups.get(gid);
        if (g != null) for (int id : g.members) { User u = users.get(id); if (u != null && listens(u, gid)) l.add(u); }
        return l;
    }

    synchronized int onlineCount(Group g) {
        int n = 0;
        for (int id : g.members) { User u = users.get(id); if (u != null && u.link != null) n++; }
        return n;
    }

    /** 2 online in group gid, 1 online elsewhere, 0 offline. */
    int status(User u, int gid) { return u.link == null ? 0 : listens(u, gid) ? 2 : 1; }

    synchronized Map<String, Object> personJson(User u, int gid) {
        int st = status(u, gid);
        return Json.map("ID", u.id, "Name", u.name, "UserAccount", u.account, "Duty", u.duty, "Sex", u.sex,
                "SortIndex", u.sort, "DepartID", u.departId, "GroupID", st == 2 ? gid : u.currentGroup, "Status", st,
                "Phone", u.phone, "ImageUrl", "", "SyncTime", now(), "UTime", stamp(), "UType", 1);
    }

    synchronized Map<String, Object> groupJson(Group g, boolean byDepart) {
        Floor f = floors.get(g.id);
        return Json.map("ID", g.id, "Name", g.name, "Type", g.type, "OrgID", byDepart ? g.departId : g.orgId, "Sort", g.sort,
                "OnLinePersonCount", onlineCount(g), "SpeekStatus", f == null ? "" : "【" + f.speaker.name + "】正在讲话",
                "SyncTime", g.utime, "UTime", g.utime, "UType", 1, "LastActiveTime", 0);
    }

    synchronized Group createTempGroup(User creator, String name, int orgId, List<Integer> members) {
        Group g = new Group();
        g.id = nextGroupId++; g.name = name; g.type = 2; g.orgId = orgId; g.departId = creator.departId;
        g.sort = 0; g.creator = creator.id; g.utime = stamp();
        g.members.add(creator.id);
        creator.monitors.add(g.id);
        for (int m : members) if (!g.members.contains(m) && users.containsKey(m)) g.members.add(m);
        groups.put(g.id, g);
        return g;
    }

    synchronized boolean deleteGroup(int gid) {
        Group g = groups.get(gid);
        if (g == null || g.type != 2) return false;
        Floor f = floors.get(gid);
        if (f != null) releaseFloor(f.speaker, gid);
        groups.remove(gid);
        deletedGroups.add(Json.map("ID", gid, "Name", g.name, "Type", g.type, "OrgID", g.orgId, "Sort", 0, "UTime", stamp(), "UType", 3, "Members", new ArrayList<>(g.members)));
        for (int id : g.members) {
            User u = users.get(id);
            if (u == null) continue;
            u.monitors.remove(gid);
            if (u.currentGroup == gid) u.currentGroup = firstGroup(u);
            if (u.link != null) u.link.sendJson(Json.map("Class", "DeleteGroupPacket", "GroupID", gid));
        }
        return true;
    }

    // ---------------------------------------------------------------- login, floor, voice

    synchronized Map<String, Object> login(Link link, String account, String password) {
        User u = byAccount(account);
        if (u == null) return Json.map("Class", "LoginResultPacket", "Result", 2, "Message", "对讲平台未注册该用户");
        if (!u.password.equals(password)) return Json.map("Class", "LoginResultPacket", "Result", 3, "Message", "密码错误");
        for (String[] r : rows("locked"))
            if (at(r, 0).equals(account)) return Json.map("Class", "LoginResultPacket", "Result", 101, "Message", "账号已锁定");
        if (u.link != null && u.link != link) u.link.close();
        if (link.user != null && link.user != u) logout(link);
        u.link = link;
        notifyOnline(u, true);
        link.user = u;
        if (!groups.containsKey(u.currentGroup)) u.currentGroup = firstGroup(u);
        String dname = "";
        for (String[] r : rows("departs")) if (ia(r, 0) == u.departId) dname = at(r, 1);
        return Json.map("Class", "LoginResultPacket", "Result", 0, "UserID", u.id, "PersonName", u.name, "DepartID", u.departId,
                "DepartName", dname, "ManageDepartID", u.manageDepartId, "Message", "登录成功");
    }

    synchronized void logout(Link link) {
        User u = link.user;
        if (u == null || u.link != link) return;
        for (Map.Entry<Integer, Floor> e : new ArrayList<>(floors.entrySet()))
            if (e.getValue().speaker == u) releaseFloor(u, e.getKey());
        u.link = null;
        u.gpsSubs.clear();
        // A party that drops out releases its calls for the other side.
        for (Map<String, Object> c : new ArrayList<>(calls.values())) {
            String caller = Json.str(c, "CallerId"), called = Json.str(c, "CalledId");
            User other = byAccountOrId(u.account.equals(caller) ? called : u.account.equals(called) ? caller : "");
            if (other == null) continue;
            calls.remove(Json.str(c, "ChannelName"));
            if (other.link != null)
                other.link.sendJson(Json.map("Class", "CallReleasePacket", "CallerId", u.account, "CalledId", other.account,
                        "CallType", Json.num(c, "CallType"), "ChannelName", Json.str(c, "ChannelName")));
        }
        notifyOnline(u, false);
    }

    /** Tells the online members of u's groups that u came online or went offline (UOCP). */
    private void notifyOnline(User u, boolean online) {
        Set<User> told = new LinkedHashSet<>();
        for (Group g : groups.values())
            if (g.members.contains(u.id))
                for (int id : g.members) {
                    User o = users.get(id);
                    if (o != null && o != u && o.link != null && told.add(o))
                        o.link.sendJson(Json.map("Class", "UOCP", "PersonID", u.id, "IsOnline", online));
                }
    }

    /** 0 granted, 1 busy, 2 nobody else online (not for temp groups), 3 no right. */
    synchronized int requestFloor(User u, int gid) {
        Group g = groups.get(gid);
        if (g == null || !g.members.contains(u.id)) return 3;
        Floor f = floors.get(gid);
        if (f != null && f.speaker != u && f.speaker.link != null && System.currentTimeMillis() - f.last < floorIdleMs) return 1;
        List<User> others = listeners(gid);
        others.remove(u);
        if (g.type != 2 && others.isEmpty()) return 2;
        if (f != null && f.speaker != u) sendStop(f.speaker, gid);
        floors.put(gid, new Floor(u));
        byte[] name = u.name.getBytes(GB);
        byte[] body = new byte[8 + name.length];
        le(body, 0, gid);
        le(body, 4, u.id);
        System.arraycopy(name, 0, body, 8, name.length);
        for (User o : others) o.link.send(0x09, body);
        return 0;
    }

    synchronized void releaseFloor(User u, int gid) {
        Floor f = floors.get(gid);
        if (f == null || f.speaker != u) {
            for (Map.Entry<Integer, Floor> e : floors.entrySet()) if (e.getValue().speaker == u) { gid = e.getKey(); f = e.getValue(); break; }
            if (f == null || f.speaker != u) return;
        }
        floors.remove(gid);
        sendStop(u, gid);
    }

    private void sendStop(User u, int gid) {
        byte[] body = new byte[8];
        le(body, 0, gid);
        le(body, 4, u.id);
        for (User o : listeners(gid)) if (o != u) o.link.send(0x08, body);
    }

    /** Relays a 0x0005 frame (userId + Speex frame) to the others of the speaker's group. */
    synchronized void relayVoice(User u, byte[] body) {
        for (Map.Entry<Integer, Floor> e : floors.entrySet()) {
            if (e.getValue().speaker != u) continue;
            e.getValue().last = System.currentTimeMillis();
            for (User o : listeners(e.getKey())) if (o != u) o.link.send(0x05, body);
        }
    }

    /** The speaker holding group gid's floor, or null. */
    public synchronized User getFloorHolder(int gid) {
        Floor f = floors.get(gid);
        return f == null ? null : f.speaker;
    }

    public synchronized User getUser(String account) { return byAccount(account); }

    /** Changes a setting as the platform's admin would (null removes it); clients read it at their next login. */
    public synchronized void setSetting(String key, String value) { if (value == null) settings.remove(key); else settings.put(key, value); }

    /** Files received on the upload socket: Cmd, Path (relative to the upload dir), Size, Info, Thumb. */
    public List<Map<String, Object>> getUploads() { return upload.getUploads(); }

    /** IM messages accepted by SendIMMessage.aspx, as delivered. */
    public List<Map<String, Object>> getImMessages() { return im.getMessages(); }

    /** Cases stored by ReportCaseInfo. */
    public List<Map<String, Object>> getReportedCases() { return soap.getCases(); }

    /** Field records kept by the web service: "points", "logs", "media", "tasks" or "warnings". */
    public List<Map<String, Object>> getRecords(String kind) { return soap.records(kind); }

    public synchronized Group getGroup(int id) { return groups.get(id); }

    static void le(byte[] b, int off, int v) {
        b[off] = (byte) v; b[off + 1] = (byte) (v >> 8); b[off + 2] = (byte) (v >> 16); b[off + 3] = (byte) (v >> 24);
    }

    static int le(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    // ---------------------------------------------------------------- JSON packets (TCP 0x0012)

    void onJson(User u, Map<String, Object> m, String text) {
        String cls = Json.str(m, "Class");
        switch (cls) {
            case "HandedPacket": return;
            case "SubcribeGroupGPSPacket": subscribeGps(u, Json.num(m, "GroupID")); return;
            case "UnSubcribeGroupGPSPacket": synchronized (this) { u.gpsSubs.remove(Json.num(m, "GroupID")); } return;
            case "RailwayCommandRequest": u.link.sendJson(soap.railwayCommand(u, Json.num(m, "TaskId"), Json.num(m, "Action"))); return;
            default: track(cls, m); relay(u, cls, m, text);
        }
    }

    /** Keeps the state of the calls: accepted ones start, released or cancelled ones end. */
    private synchronized void track(String cls, Map<String, Object> m) {
        String channel = Json.str(m, "ChannelName");
        if (cls.equals("CallResponsePacket") && Json.num(m, "AnswerType") == 0) calls.put(channel, m);
        else if (cls.equals("CallReleasePacket") || cls.equals("CallCancelPacket")) calls.remove(channel);
    }

    /** Forwards call/video packets to their addressee; answers for an offline one. */
    private void relay(User from, String cls, Map<String, Object> m, String text) {
        String to = Json.str(m, "ToUser");
        if (to.isEmpty()) to = Json.str(m, "ToUserAccount");
        if (to.isEmpty() && cls.startsWith("Call")) {
            to = Json.str(m, "CalledId");
            if (to.equals(from.account)) to = Json.str(m, "CallerId");
        }
        if (to.isEmpty()) return;
        User t = byAccountOrId(to);
        if (t != null && t.link != null && t != from) { t.link.send(0x12, text.getBytes(StandardCharsets.UTF_8)); return; }
        Map<String, Object> r = null;
        if (cls.equals("CallRequestPacket")) { r = new LinkedHashMap<>(m); r.put("Class", "CallResponsePacket"); r.put("AnswerType", 2); }
        else if (cls.equals("VideoChatRequestPacket")) r = Json.map("Class", "VCRResultPacket", "Result", 2, "FromUserAccount", to, "ToUserAccount", from.account);
        else if (cls.equals("RequestUploadVideoPacket")) r = Json.map("Class", "RUVResultPacket", "FromUser", to, "ToUser", from.account, "ResultCode", 2, "ChannelName", Json.str(m, "ChannelName"));
        else if (cls.equals("RequestVideoPacket") && Json.num(m, "Action") <= 4)
            r = Json.map("Class", "RequestVideoResponsePacket", "FromUser", to, "ToUser", from.account, "Action", Json.num(m, "Action"), "Result", 2, "Message", "对方不在线", "DarwinServerPushVideoURL", "", "Direction", 0);
        if (r != null) from.link.sendJson(r);
    }

    // ---------------------------------------------------------------- UDP and GPS

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpSocket.receive(p);
                onUdp(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (Exception e) {
                if (running) log("udp: " + e);
            }
        }
    }

    void onUdp(byte[] b, SocketAddress from) {
        if (b.length < 3 || b[0] != (byte) 0xFF || b[1] != (byte) 0xFF) return;
        if (b[2] == 0 && b.length >= 67) { onGps(b); return; }
        Map<String, Object> m = Json.obj(new String(b, 2, b.length - 2, StandardCharsets.UTF_8));
        User u = byAccount(Json.str(m, "UserName"));
        if (u == null) u = byAccount(Json.str(m, "UserAccount"));
        if (u != null) u.udp = from;
    }

    private void onGps(byte[] b) {
        int n = 4;
        while (n < 24 && b[n] != 0) n++;
        User u = byAccount(new String(b, 4, n - 4, GB));
        if (u == null) return;
        Map<String, Object> pkt;
        synchronized (this) {
            u.lng = Double.longBitsToDouble(leLong(b, 24));
            u.lat = Double.longBitsToDouble(leLong(b, 32));
            u.gpsTime = new String(b, 49, 14, StandardCharsets.US_ASCII);
            pkt = gpsJson(u);
        }
        for (User o : gpsSubscribers(u)) sendUdp(o, pkt);
    }

    private synchronized List<User> gpsSubscribers(User u) {
        List<User> l = new ArrayList<>();
        for (User o : users.values())
            for (int gid : o.gpsSubs) { Group g = groups.get(gid); if (g != null && g.members.contains(u.id) && !l.contains(o)) l.add(o); }
        return l;
    }

    private void subscribeGps(User u, int gid) {
        List<Map<String, Object>> known = new ArrayList<>();
        synchronized (this) {
            u.gpsSubs.add(gid);
            Group g = groups.get(gid);
            if (g != null) for (int id : g.members) { User m = users.get(id); if (m != null && !m.gpsTime.isEmpty()) known.add(gpsJson(m)); }
        }
        for (Map<String, Object> p : known) sendUdp(u, p);
    }

    private Map<String, Object> gpsJson(User u) {
        return Json.map("Class", "PersonGPSPacket", "ID", u.id, "Name", u.name, "UserAccount", u.account, "Lat", u.lat, "Lng", u.lng, "GpsTime", u.gpsTime);
    }

    static long leLong(byte[] b, int off) {
        long r = 0;
        for (int i = 7; i >= 0; i--) r = r << 8 | (b[off + i] & 0xFF);
        return r;
    }

    void sendUdp(User u, Map<String, Object> m) {
        SocketAddress a = u.udp;
        if (a == null || !running) return;
        byte[] j = Json.write(m).getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[j.length + 2];
        b[0] = b[1] = (byte) 0xFF;
        System.arraycopy(j, 0, b, 2, j.length);
        try { udpSocket.send(new DatagramPacket(b, b.length, a)); } catch (IOException e) { log("udp send: " + e); }
    }

    // ---------------------------------------------------------------- TCP accept, heartbeat, HTTP

    private void accept(ServerSocket ss) {
        while (running) {
            try {
                Link l = new Link(this, ss.accept());
                links.add(l);
                pool.execute(l);
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    private void heartbeat() {
        List<User> online = new ArrayList<>();
        synchronized (this) { for (User u : users.values()) if (u.link != null) online.add(u); }
        for (User u : online) {
            Link l = u.link;
            if (l == null) continue;
            l.send(0x06, new byte[]{1});
            if (im.hasPending(u)) l.sendJson(Json.map("Class", "IMMegNotify", "Key", "youhaveunreadim"));
        }
    }

    void schedule(Runnable r, long ms) { timer.schedule(r, ms, TimeUnit.MILLISECONDS); }

    private void route(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String lp = path.toLowerCase();
        try {
            if (lp.startsWith("/imfile/")) im.file(ex, path.substring(8));
            else if (lp.startsWith("/page/")) im.page(ex, lp.substring(6));
            else if (lp.startsWith("/map/")) soap.mapPage(ex);
            else if (lp.startsWith("/apk/")) apk(ex, path.substring(5));
            else if (lp.startsWith("/weather/")) picture(ex, path.substring(9));
            else if (lp.startsWith("/pttservice") || lp.equals("/")) soap.handle(ex);
            else Http.reply(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            log("http " + path + ": " + e);
            Http.reply(ex, 500, "text/plain", e.toString());
        }
    }

    /** The app's install files offered by [version], from apk/ next to the data file; a "Range: bytes=N-" resumes. */
    private void apk(com.sun.net.httpserver.HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dataFile.getAbsoluteFile().getParentFile(), "apk"), new File(name).getName());
        if (!f.isFile()) { Http.reply(ex, 404, "text/plain", "not found"); return; }
        byte[] b = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        Http.reply(ex, from > 0 ? 206 : 200, "application/vnd.android.package-archive", Arrays.copyOfRange(b, Math.min(from, b.length), b.length));
    }

    /** The weather pictures that [weather] names, from weather/ next to the data file. */
    private void picture(com.sun.net.httpserver.HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dataFile.getAbsoluteFile().getParentFile(), "weather"), new File(name).getName());
        if (f.isFile()) Http.reply(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        else Http.reply(ex, 404, "text/plain", "not found");
    }

    static void log(String s) { System.err.println("[pttserver] " + s); }

    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : "stubs/server/pttserver-data.txt";
        int tcp = args.length > 1 ? Integer.parseInt(args[1]) : 39010;
        int http = args.length > 2 ? Integer.parseInt(args[2]) : 39011;
        int udp = args.length > 3 ? Integer.parseInt(args[3]) : 39015;
        int up = args.length > 4 ? Integer.parseInt(args[4]) : 5632;
        File dir = args.length > 5 ? new File(args[5]) : null;
        PttServer s = new PttServer(data, tcp, http, udp, up, dir);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("pttserver: replacement dispatch server on 127.0.0.1, data " + Paths.get(data).toAbsolutePath());
        System.out.println("  PTT TCP " + s.getTcpPort() + ", PTT UDP " + s.getUdpPort() + ", HTTP (SOAP /PttService, IM /Page/, /IMFile/) "
                + s.getHttpPort() + ", upload " + s.getUploadPort() + ", uploads in " + s.getUploadDir());
        System.out.println("  users: " + s.users.size() + ", groups: " + s.groups.size());
        Thread.currentThread().join();
    }
}
