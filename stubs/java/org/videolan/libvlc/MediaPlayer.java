// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer; only its Event type is named by the code
// (as the VlcPlayerListener callback parameter).
package org.videolan.libvlc;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }
}
