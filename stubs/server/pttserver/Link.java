/*
 * Part of the replacement server standing in for the real dispatch platform.
 * Link: one PTT TCP connection. Frames are FA FB FC FD FE, int32 LE total length (header
 * included), 2 command bytes, body: 0x000A login (GB2312 JSON), 0x0012 JSON (UTF-8), 0x0007 floor
 * request, 0x0008 release, 0x0005 voice, 0x0006 heartbeat.
 */
package pttserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Link implements Runnable {
    private static final byte[] MAGIC = {(byte) 0xFA, (byte) 0xFB, (byte) 0xFC, (byte) 0xFD, (byte) 0xFE};
    private final PttServer srv;
    private final Socket sock;
    private volatile boolean closed;
    volatile PttServer.User user;

    Link(PttServer srv, Socket sock) {
        this.srv = srv;
        this.sock = sock;
    }

    @Override
    public void run() {
        try {
            sock.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] head = new byte[11];
            while (!closed) {
                in.readFully(head, 0, 5);
                while (!startsWithMagic(head)) {          // resync on the 5-byte header
                    System.arraycopy(head, 1, head, 0, 4);
                    head[4] = in.readByte();
                }
                in.readFully(head, 5, 6);
                int len = PttServer.le(head, 5);
                if (len < 11 || len > 512000) continue;
                byte[] body = new byte[len - 11];
                in.readFully(body);
                try {
                    dispatch(head[10] & 0xFF, body);
                } catch (Exception e) {
                    PttServer.log("packet " + (head[10] & 0xFF) + ": " + e);
                }
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    private static boolean startsWithMagic(byte[] b) {
        for (int i = 0; i < 5; i++) if (b[i] != MAGIC[i]) return false;
        return true;
    }

    private void dispatch(int cmd, byte[] body) {
        if (cmd == 0x0A) {
            Map<String, Object> m = Json.obj(new String(body, PttServer.GB));
            Map<String, Object> r = srv.login(this, Json.str(m, "UA"), Json.str(m, "Psw"));
            send(0x0A, Json.write(r).getBytes(PttServer.GB));
            return;
        }
        PttServer.User u = user;
        if (u == null || u.link != this) return;
        switch (cmd) {
            case 0x07: {
                int gid = body.length >= 4 ? PttServer.le(body, 0) : u.currentGroup;
                byte[] r = new byte[5];
                r[0] = (byte) srv.requestFloor(u, gid);
                PttServer.le(r, 1, gid);
                send(0x07, r);
                break;
            }
            case 0x08: srv.releaseFloor(u, body.length >= 4 ? PttServer.le(body, 0) : 0); break;
            case 0x05: srv.relayVoice(u, body); break;
            case 0x12: {
                String text = new String(body, StandardCharsets.UTF_8);
                srv.onJson(u, Json.obj(text), text);
                break;
            }
            default: break;
        }
    }

    /** Writes one frame; a body is never empty (the client waits for more than 11 bytes). */
    void send(int cmd, byte[] body) {
        if (closed) return;
        if (body.length == 0) body = new byte[]{0};
        byte[] f = new byte[11 + body.length];
        System.arraycopy(MAGIC, 0, f, 0, 5);
        PttServer.le(f, 5, f.length);
        f[9] = (byte) (cmd >> 8);
        f[10] = (byte) cmd;
        System.arraycopy(body, 0, f, 11, body.length);
        try {
            synchronized (this) {
                OutputStream out = sock.getOutputStream();
                out.write(f);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    void sendJson(Map<String, Object> m) { send(0x12, Json.write(m).getBytes(StandardCharsets.UTF_8)); }

    void close() {
        if (closed) return;
        closed = true;
        try { sock.close(); } catch (IOException ignored) { }
        srv.links.remove(this);
        srv.logout(this);
    }
}
