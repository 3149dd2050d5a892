/*
 * Runnable that holds a width and height and applies them to a VideoSource through setSize when
 * run; a null source makes it do nothing.
 */
package com.evrelin.main.support.media.rtc.stream.video.camera;

import com.evrelin.main.support.media.rtc.stream.control.VideoSource;

public class ResolutionUpdater implements Runnable{

    private VideoSource source;
    private int width;
    private int height;

    public ResolutionUpdater(VideoSource source, int width, int height){
        this.source = source;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        if(source != null){
            source.setSize(width, height);
        }
    }
}
