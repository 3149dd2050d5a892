package evrelin.talkback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other party of a test: a second user logged in to the replacement server over the PTT TCP protocol (frame =
 * FA FB FC FD FE, int32 LE total length, 2-byte command, body). It keeps every frame it receives.
 */
public final class PeerClient implements AutoCloseable {
    /** A received frame: its command and body. */
    public static final class Frame {
        public final int command;
        public final byte[] body;

        Frame(int command, byte[] body) {
            this.command = command;
            this.body = body;
        }

        public String text() {
            return new String(body, command == 0x0A ? Charset.forName("GB2312") : StandardCharsets.UTF_8);
        }
    }

    private final Socket socket;
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    /** Connects and logs in; the login reply is the first frame. */
    public PeerClient(int port, String account, String password) throws IOException {
        socket = new Socket("127.0.0.1", port);
        Thread reader = new Thread(this::read, "peer-" + account);
        reader.setDaemon(true);
        reader.start();
        send(0x0A, ("{\"Class\":\"ULP\",\"UA\":\"" + account + "\",\"Psw\":\"" + password
                + "\",\"Imei\":\"peer-" + account + "\",\"DeviceType\":\"Android\"}").getBytes("GB2312"));
    }

    public synchronized void send(int command, byte[] body) throws IOException {
        byte[] frame = new byte[11 + body.length];
        frame[0] = (byte) 0xFA; frame[1] = (byte) 0xFB; frame[2] = (byte) 0xFC; frame[3] = (byte) 0xFD; frame[4] = (byte) 0xFE;
        int length = frame.length;
        for (int i = 0; i < 4; i++) {
            frame[5 + i] = (byte) (length >> (8 * i));
        }
        frame[9] = (byte) (command >> 8);
        frame[10] = (byte) command;
        System.arraycopy(body, 0, frame, 11, body.length);
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        out.flush();
    }

    /** Sends a JSON packet (command 0x12). */
    public void sendJson(String json) throws IOException {
        send(0x12, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The next received frame of the command (others, such as heartbeats, are skipped), or null after the timeout. */
    public Frame next(int command, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            Frame f = frames.poll(left, TimeUnit.MILLISECONDS);
            if (f != null && f.command == command) {
                return f;
            }
        }
        return null;
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[11];
            while (true) {
                in.readFully(head);
                int length = (head[5] & 0xFF) | (head[6] & 0xFF) << 8 | (head[7] & 0xFF) << 16 | (head[8] & 0xFF) << 24;
                byte[] body = new byte[length - 11];
                in.readFully(body);
                frames.add(new Frame((head[9] & 0xFF) << 8 | (head[10] & 0xFF), body));
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
