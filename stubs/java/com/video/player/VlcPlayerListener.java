// Stand-in for the VlcPlayer library's listener (libVLC player wrapper).
package com.video.player;

import org.videolan.libvlc.MediaPlayer;

public interface VlcPlayerListener {
    void onReady();
    void onError();
    void onEvent(MediaPlayer.Event event);
}
