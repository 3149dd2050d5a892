// Stand-in for the VlcPlayer library (a libVLC player wrapper; libVLC is native): no stream is
// opened and nothing is drawn into the TextureView. play() marks the player as playing and
// reports onReady and a Playing event; stop() marks it stopped and reports a Stopped event.
package com.video.player;

import android.content.Context;
import android.view.TextureView;

import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class VlcPlayer {
    private final VlcPlayerListener listener;
    private List<String> options = new ArrayList<>();
    private String url;
    private boolean playing;

    public VlcPlayer(Context context, VlcPlayerListener listener, TextureView view) {
        this.listener = listener;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void play(String url) {
        this.url = url;
        playing = true;
        if (listener != null) {
            listener.onReady();
            listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.Playing));
        }
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        if (listener != null) listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.Stopped));
    }

    public boolean isPlaying() {
        return playing;
    }
}
