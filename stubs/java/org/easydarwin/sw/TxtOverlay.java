// Stand-in for EasyDarwin's TxtOverlay (native text-on-YUV overlay): counts the frames it is given
// and leaves them unchanged.
package org.easydarwin.sw;

import android.content.Context;

public class TxtOverlay {
    private long frames;

    public TxtOverlay(Context context) {
    }

    public void init(int width, int height, String fontPath) {
    }

    public void overlay(byte[] data, String text) {
        frames++;
    }

    public long getFrameCount() {
        return frames;
    }

    public void release() {
    }
}
