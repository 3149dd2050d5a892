/*
 * Declares the H.264 video encoder. It is started asynchronously and fed raw frames through
 * encode. It can change bitrate, resolution, orientation and stream mode, request key frames and
 * flush. It can also be read back for its MediaFormat, the latest key frame, recent frames and the
 * SPS/PPS frame. Constants name start and stop message codes, known AVC encoder component names
 * and the input color formats.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import android.media.MediaFormat;

import java.util.ArrayList;

public interface IVideoCodec {
    int MSG_VIDEO_CODEC_START = 1;
    int MSG_VIDEO_CODEC_STOP = 2;

    /**
     * Component names of hardware and software AVC encoders, in the form MediaCodec lists them.
     */
    String ENCODER_NAME_OMX_GOOGLE = "OMX.google.h264.encoder";
    String ENCODER_NAME_OMX_TOPAZ = "OMX.IMG.TOPAZ.VIDEO.Encoder";
    String ENCODER_NAME_OMX_MTK = "OMX.MTK.VIDEO.ENCODER.AVC";
    String ENCODER_NAME_OMX_QCOM = "OMX.qcom.video.encoder.avc";
    String ENCODER_NAME_OMX_HISI = "OMX.hisi.video.encoder.avc";
    // Rk
    String ENCODER_NAME_RK = "OMX.rk.video_encoder.avc";

    /**
     * 编码器输入的颜色格式
     */
    int CODEC_COLOR_FORMAT_I420 = 1;
    int CODEC_COLOR_FORMAT_NV12 = 2;
    int CODEC_COLOR_FORMAT_NV21 = 3;

    void setOnCodecRestartListener(OnCodecRestartListener onCodecRestartListener);

    void startCodecAsync();

    void destroy();

    /**
     * 更新码流
     * @param resolution 0.25,0.5,1
     */
    void updateBitrate(float resolution);
    /**
     * 更新码流
     */
    void updateBitrate(int bitRate);
    /**
     * 云眼调节分辨率
     */
    void setResolution(int width, int height);

    /**
     * 设置旋转
     */
    void setOrientation(int orientation);


    void requestIFrame();

    void encode(byte[] data);

    void flush();

    void updateStreamMode(byte streamMode);


    int getCodecColorFormat();

    MediaFormat getMediaFormat();
    /**
     * 获取最接近拍摄点的关键帧
     */
    byte[] getLatestKeyFrame();

    /**
     * 获取当前拍摄点最新的帧数组
     */
    ArrayList<byte[]> getLatestIpFrames();

    byte[] getPpsSpsFrame();

    float getFramerate();

    interface OnCodecRestartListener {
        void onCodecRestart();

        void onCodecStop();
    }

    boolean isCodecStarted();
}
