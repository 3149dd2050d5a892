/*
 * Part of the replacement server standing in for the real dispatch platform.
 * Im: the IM HTTP pages /Page/SendIMMessage.aspx, GetIMMessage.aspx, GetMyHisoryIMMessage.aspx
 * (password and message in Base64 with '+' sent as '@'), delivery to a person, a PTT group, a
 * department or everyone (broadcast) with an IMMegNotify over TCP, and /IMFile/ downloads.
 */
package pttserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pttserver.PttServer.Group;
import pttserver.PttServer.User;

final class Im {
    /** Keys of the client's IMMessage that only make sense on the sending phone. */
    private static final String[] LOCAL = {"ID", "FileUrl", "SendStatus", "IsRead", "DownloadStatus", "VoiceIsRead", "IsVoicePlaying", "PicBitMap", "Class"};

    static final class Msg {
        final int id;
        final Map<String, Object> json;
        final Set<Integer> pending = new LinkedHashSet<>();
        Msg(int id, Map<String, Object> json) { this.id = id; this.json = json; }
    }

    private final PttServer srv;
    private final List<Msg> msgs = new ArrayList<>();
    private int nextId = 1;

    Im(PttServer srv) { this.srv = srv; }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String unb64(String s) {
        return new String(Base64.getMimeDecoder().decode(s.trim().replace('@', '+').replace(' ', '+')), StandardCharsets.UTF_8);
    }

    synchronized boolean hasPending(User u) {
        for (Msg m : msgs) if (m.pending.contains(u.id)) return true;
        return false;
    }

    /** All messages sent so far (for tests and inspection). */
    synchronized List<Map<String, Object>> getMessages() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Msg m : msgs) l.add(new LinkedHashMap<>(m.json));
        return l;
    }

    void page(HttpExchange ex, String name) throws IOException {
        Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) q.putAll(Http.form(new String(Http.body(ex), StandardCharsets.UTF_8)));
        User u;
        try {
            u = srv.auth(q.getOrDefault("account", ""), unb64(q.getOrDefault("password", "")));
        } catch (IllegalArgumentException e) {
            u = null;
        }
        String reply;
        switch (name) {
            case "sendimmessage.aspx":
                if (u == null) reply = Json.write(Json.map("Class", "IMSendResult", "ResultCode", 1, "Message", "用户名或密码错误"));
                else {
                    Map<String, Object> m = Json.obj(unb64(q.getOrDefault("message", "")));
                    String err = send(u, m);
                    reply = Json.write(Json.map("Class", "IMSendResult", "ResultCode", err == null ? 0 : 2, "Message", err == null ? "" : err));
                }
                break;
            case "getimmessage.aspx":
                reply = u == null ? "{}" : take(u, q.getOrDefault("meskey", ""));
                break;
            case "getmyhisoryimmessage.aspx": {
                List<String> l = new ArrayList<>();
                if (u != null) for (Map<String, Object> m : history(u, PttServer.toInt(q.getOrDefault("getcount", "20"), 20))) l.add(b64(Json.write(m)));
                reply = Json.write(l);
                break;
            }
            default:
                Http.reply(ex, 404, "text/plain", "not found");
                return;
        }
        Http.reply(ex, 200, "text/plain", reply);
    }

    /** Stores a message and notifies its recipients; returns null or an error text. */
    String send(User from, Map<String, Object> m) {
        int imType = Json.num(m, "IMType"), desType = Json.num(m, "DesType"), desId = Json.num(m, "DesID");
        Set<User> to = new LinkedHashSet<>();
        synchronized (srv) {
            if (imType == 3) to.addAll(srv.users.values());
            else if (imType == 2) { /* command centre: kept for the consoles, no phone receives it */ }
            else if (desType == 1) { if (srv.user(desId) == null) return "接收人不存在"; to.add(srv.user(desId)); }
            else if (desType == 2 || desType == 4) {
                Group g = srv.getGroup(desId);
                if (g == null) return "群组不存在";
                for (int id : g.members) if (srv.user(id) != null) to.add(srv.user(id));
            } else if (desType == 3) { for (User x : srv.users.values()) if (x.departId == desId) to.add(x); }
            else return "接收类型错误";
        }
        to.remove(from);
        for (String k : LOCAL) m.remove(k);
        m.put("SenderID", from.id);
        m.put("SenderName", from.name);
        m.put("SendTimeMillis", System.currentTimeMillis());
        int type = Json.num(m, "MessageType");
        String path = Json.str(m, "Message");
        if (type == 2) m.put("PicThumbnailUrl", path);
        if (type == 4) { String t = srv.upload.thumbOf(path); m.put("PicThumbnailUrl", t != null ? t : path); }
        Msg msg;
        synchronized (this) {
            msg = new Msg(nextId++, m);
            for (User x : to) msg.pending.add(x.id);
            msgs.add(msg);
        }
        for (User x : to) {
            Link l = x.link;
            if (l != null) l.sendJson(Json.map("Class", "IMMegNotify", "Key", String.valueOf(msg.id)));
        }
        return null;
    }

    /** One message by its notify key; its Message goes as Base64 with '+' as '@' (IMMessage.decryptMessage). */
    private synchronized String take(User u, String key) {
        for (Msg m : msgs) {
            if (!String.valueOf(m.id).equals(key) || !m.pending.remove(u.id)) continue;
            Map<String, Object> j = new LinkedHashMap<>(m.json);
            j.put("Message", b64(Json.str(j, "Message")).replace('+', '@'));
            return Json.write(j);
        }
        return "{}";
    }

    private synchronized List<Map<String, Object>> history(User u, int count) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Msg m : msgs) if (l.size() < count && m.pending.remove(u.id)) l.add(m.json);
        return l;
    }

    void file(HttpExchange ex, String rawRel) throws IOException {
        String rel = URLDecoder.decode(rawRel.replace("+", "%2B"), StandardCharsets.UTF_8);
        File base = srv.getUploadDir().getCanonicalFile(), f = new File(base, rel).getCanonicalFile();
        if (!f.toPath().startsWith(base.toPath()) || !f.isFile()) { Http.reply(ex, 404, "text/plain", "not found"); return; }
        String type = Files.probeContentType(f.toPath());
        Http.reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }
}
