/*
 * Part of the replacement server standing in for the real dispatch platform.
 * Upload: the file-upload socket. Frames start FA FB FC FD FE + int32 LE total length + 2 command
 * bytes. Commands: 0x02/0x0C photo (pic len, pic, thumb len, thumb, JSON info; 0x0C acknowledges
 * every piece), 0x03 file then JSON, 0x04/0x11/0x64 JSON then file, 0x12 JSON, video len, video,
 * thumbnail, 0x0A JSON info answered with the bytes already held, then 0x13/0x14/0x0D the rest.
 * Files go to <uploadDir>/<account>/<name>, non-ASCII characters as u<hex> (a client's HTTP stack may
 * send /IMFile/ paths unencoded); the final reply is {"Result":true,"Message":"<path>"}.
 */
package pttserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

final class Upload {
    private static final byte[] ACK = {0, 1};
    private final PttServer srv;
    private ServerSocket ss;
    private final List<Map<String, Object>> uploads = new ArrayList<>();
    private final Map<String, String> thumbs = new ConcurrentHashMap<>();

    Upload(PttServer srv) { this.srv = srv; }

    void start(ServerSocket ss, ExecutorService pool) {
        this.ss = ss;
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!ss.isClosed()) PttServer.log("upload accept: " + e);
                }
            }
        });
    }

    void stop() { try { ss.close(); } catch (IOException ignored) { } }

    /** The uploads received so far: Cmd, Path, Size, Info (the client's JSON), Thumb. */
    synchronized List<Map<String, Object>> getUploads() { return new ArrayList<>(uploads); }

    /** Server path of the thumbnail that came with an IM video, or null. */
    String thumbOf(String path) { return thumbs.get(path); }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(120000);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            byte[] h = new byte[11];
            File resume = null;
            Map<String, Object> resumeInfo = null;
            while (true) {
                try { in.readFully(h); } catch (IOException eof) { return; }
                if (h[0] != (byte) 0xFA || h[4] != (byte) 0xFE) throw new IOException("bad frame header");
                int len = PttServer.le(h, 5), cmd = h[10] & 0xFF, n = len - 11;
                switch (cmd) {
                    case 0x0A: {
                        resumeInfo = Json.obj(str(in, n));
                        resume = target(resumeInfo, true);
                        out.write(json(Json.map("Result", true, "Message", "", "FileLength", resume.length(), "IsNeedStopUpload", false)));
                        continue;
                    }
                    case 0x13: case 0x14: case 0x0D: {
                        if (resume == null) throw new IOException("no file info before data");
                        boolean ack = cmd == 0x0D;
                        if (ack && n > 0) out.write(ACK);
                        try (FileOutputStream f = new FileOutputStream(resume, true)) {
                            for (long left = n; left > 0; ) {
                                int c = (int) Math.min(ack ? 10240 : 65536, left);
                                copy(in, f, c);
                                left -= c;
                                if (ack && left > 0) out.write(ACK);
                            }
                        }
                        finish(out, cmd, resume, resumeInfo, null);
                        return;
                    }
                    case 0x02: case 0x0C: {
                        boolean ack = cmd == 0x0C;
                        int picLen = Integer.reverseBytes(in.readInt());
                        if (ack) out.write(ACK);
                        File tmp = File.createTempFile("pic", ".up", srv.getUploadDir());
                        pieces(in, tmp, picLen, ack ? out : null);
                        int thumbLen = Integer.reverseBytes(in.readInt());
                        if (ack) out.write(ACK);
                        File tmp2 = File.createTempFile("att", ".up", srv.getUploadDir());
                        pieces(in, tmp2, thumbLen, ack ? out : null);
                        Map<String, Object> info = Json.obj(str(in, n - 4 - picLen - 4 - thumbLen));
                        File f = target(info, false);
                        move(tmp, f);
                        File att = null;
                        if (thumbLen > 0) move(tmp2, att = new File(f.getPath() + ".remark"));
                        else tmp2.delete();
                        finish(out, cmd, f, info, att);
                        return;
                    }
                    case 0x03: {
                        int fileLen = Integer.reverseBytes(in.readInt());
                        File tmp = File.createTempFile("file", ".up", srv.getUploadDir());
                        pieces(in, tmp, fileLen, null);
                        Map<String, Object> info = Json.obj(str(in, n - 4 - fileLen));
                        File f = target(info, false);
                        move(tmp, f);
                        finish(out, cmd, f, info, null);
                        return;
                    }
                    case 0x04: case 0x11: case 0x64: case 0x12: {
                        int jsonLen = Integer.reverseBytes(in.readInt());
                        Map<String, Object> info = Json.obj(str(in, jsonLen));
                        File f = target(info, false);
                        if (cmd != 0x12) { pieces(in, f, n - 4 - jsonLen, null); finish(out, cmd, f, info, null); return; }
                        int videoLen = Integer.reverseBytes(in.readInt());
                        pieces(in, f, videoLen, null);
                        File thumb = new File(f.getPath() + ".jpg");
                        pieces(in, thumb, n - 8 - jsonLen - videoLen, null);
                        thumbs.put(rel(f), rel(thumb));
                        finish(out, cmd, f, info, thumb);
                        return;
                    }
                    default:
                        out.write(json(Json.map("Result", false, "Message", "不支持的命令" + cmd, "IsNeedStopUpload", true)));
                        return;
                }
            }
        } catch (Exception e) {
            PttServer.log("upload: " + e);
        }
    }

    private void finish(OutputStream out, int cmd, File f, Map<String, Object> info, File extra) throws IOException {
        String path = rel(f);
        synchronized (this) {
            uploads.add(Json.map("Cmd", cmd, "Path", path, "Size", f.length(), "Info", info, "Thumb", extra == null ? "" : rel(extra)));
        }
        out.write(json(Json.map("Result", true, "Message", path)));
        out.flush();
    }

    private static byte[] json(Map<String, Object> m) { return Json.write(m).getBytes(StandardCharsets.UTF_8); }

    private static String str(DataInputStream in, int n) throws IOException {
        if (n < 0 || n > 1 << 20) throw new IOException("bad length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Reads len bytes into a file; with an ack stream every 5 KB piece is acknowledged. */
    private static void pieces(DataInputStream in, File f, long len, OutputStream ack) throws IOException {
        if (len < 0) throw new IOException("bad length " + len);
        try (FileOutputStream o = new FileOutputStream(f)) {
            for (long left = len; left > 0; ) {
                int c = (int) Math.min(ack != null ? 5120 : 65536, left);
                copy(in, o, c);
                left -= c;
                if (ack != null) ack.write(ACK);
            }
        }
    }

    private static void copy(DataInputStream in, OutputStream o, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        o.write(b);
    }

    private static void move(File from, File to) throws IOException {
        if (to.exists()) to.delete();
        if (!from.renameTo(to)) throw new IOException("cannot store " + to);
    }

    /** <uploadDir>/<account>/<file name>; a new upload never overwrites an older one. */
    private synchronized File target(Map<String, Object> info, boolean resumable) {
        String account = clean(Json.str(info, "UserName"));
        String name = clean(Json.str(info, "FileName"));
        File dir = new File(srv.getUploadDir(), account.isEmpty() ? "unknown" : account);
        dir.mkdirs();
        File f = new File(dir, name.isEmpty() ? "file" + System.currentTimeMillis() : name);
        if (resumable) return f;
        int dot = f.getName().lastIndexOf('.');
        for (int i = 1; f.exists(); i++)
            f = new File(dir, dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i);
        return f;
    }

    private static String clean(String s) {
        s = s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        s = java.util.regex.Pattern.compile("[^\\x00-\\x7f]").matcher(s).replaceAll(m -> "u" + Integer.toHexString(m.group().codePointAt(0)));
        return s.replace("..", "_");
    }

    private String rel(File f) {
        return srv.getUploadDir().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }
}
