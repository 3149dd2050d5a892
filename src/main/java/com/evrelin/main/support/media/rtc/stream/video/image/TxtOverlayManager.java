/*
 * Burns a millisecond wall-clock timestamp into raw frame buffers through a TxtOverlay that is set
 * up once per frame size. Callers construct it, call paintTimestamp per frame, then call destroy.
 */
package com.evrelin.main.support.media.rtc.stream.video.image;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.easydarwin.sw.TxtOverlay;

/**
 * 处理时间戳叠加操作
 */
public class TxtOverlayManager {
    private TxtOverlay overlay;
    private SimpleDateFormat mFormat;
    private Context mContext;

    /**
     * The font comes from SIMYOU.ttf in the app's private files directory. w and h must match the
     * frames that are later painted.
     */
    public TxtOverlayManager(Context context, int w, int h) {
        mContext = context;
        mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.US);
        overlay = new TxtOverlay(context);
        overlay.init(w, h, context.getFileStreamPath("SIMYOU.ttf").getPath());
    }

    public void paintTimestamp(byte[] input) {
        if (overlay != null) {
            String time = mFormat.format(new Date());
            // 在编码循环中直接整合数据
            overlay.overlay(input, time);
        }
    }

    public void destroy() {
        if (overlay != null) {
            overlay.release();
            // Clearing the reference makes later paintTimestamp and destroy calls no-ops.
            overlay = null;
        }
    }
}
