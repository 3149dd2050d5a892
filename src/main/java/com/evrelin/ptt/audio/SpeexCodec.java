/*
 * Static wrapper around a native Speex encoder, decoder and preprocessor plus a WebRTC noise
 * suppressor, all sharing one sampling rate. The native libraries load when the class is first
 * used. init() then builds and initialises all four objects and must succeed before encode,
 * decode, preprocess or webRtcNS are called, since those fields stay null until it runs. destory()
 * frees the native objects, and init() creates fresh ones.
 */
package com.evrelin.ptt.audio;

import HeavenTao.Audio.SpeexDecoder;
import HeavenTao.Audio.SpeexEncoder;
import HeavenTao.Audio.SpeexPreprocessor;
import HeavenTao.Audio.WebRtcNsx;

import com.evrelin.ptt.PttConfig;
import com.evrelin.util.LogHelper;

public class SpeexCodec {
    static {
        try {
            System.loadLibrary("Func");
            System.loadLibrary("SpeexDsp");
            System.loadLibrary("Speex");
            System.loadLibrary("WebRtcNs");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("", e);
        }
    }

    private static final int m_iFrameSize = 160; //一帧的大小
    private static final int iIsUseVbr = 0;
    private static final int iPlcExpectedLossRate = 0;
    private static final int iComplexity = 10;
    /**
     * Both are replaced by init from the settings; 8000 Hz applies until then.
     */
    private static int iQuality = 10;
    private static int iSamplingRate = 8000;
    private static SpeexEncoder mspeexEncoder;
    private static SpeexDecoder mspeexDecoder;
    private static SpeexPreprocessor mSpeexPreprocessor;
    private static WebRtcNsx mWebRtcNsx;

    public SpeexCodec() {
    }

    /**
     * Samples per 20 ms frame, rate × 0.02, e.g. 8000 → 160; unlisted rates fall back to 160.
     */
    public static int getFrameSize() {
        switch (iSamplingRate) {
            case 32000:
                return 640;
            case 16000:
                return 320;
            case 8000:
                return 160;
        }
        return m_iFrameSize;
    }

    public static boolean init() {
        try {
            iQuality = PttConfig.getSpeexQuality();
            iSamplingRate = AudioConfig.samplingRate;
            mspeexEncoder = new SpeexEncoder();
            mspeexDecoder = new SpeexDecoder();
            mSpeexPreprocessor = new SpeexPreprocessor();
            mWebRtcNsx = new WebRtcNsx();

            // Each step stops at the first nonzero return, leaving the later objects uninitialised
            // and the method returning false.
            int iRet = mspeexEncoder.Init(iSamplingRate, iIsUseVbr, iQuality, iComplexity, iPlcExpectedLossRate);
            if (iRet != 0) {
                LogHelper.write("初始化Speex编码器类对象失败！返回值：" + iRet);
                return false;
            }

            iRet = mspeexDecoder.Init(iSamplingRate);
            if (iRet != 0) {
                LogHelper.write("初始化Speex解码器类对象失败！返回值：" + iRet);
                return false;
            }

            iRet = mSpeexPreprocessor.Init(iSamplingRate, getFrameSize(), 1
                    , -200, 1
                    , 80, 65, 1, 32768, 0, 0L, 0, 0);

            if (iRet != 0) {
                LogHelper.write("初始化Speex预处理器类对象失败！返回值：" + iRet);
                return false;
            }

            iRet = mWebRtcNsx.Init(iSamplingRate, 2);
            if (iRet != 0) {
                LogHelper.write("初始化WebRtc定点版噪音抑制器类对象失败！返回值：" + iRet);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("SpeexCodec.init Error:", e);
            return false;
        }

        return true;
    }

    /**
     * Returns the native result; AudioRecorder treats a positive value as the encoded byte count.
     */
    public static int encode(short[] lin, byte[] encoded, Long size) {
        return mspeexEncoder.Encode(lin, encoded, size);
    }

    /**
     * GroupTalkRecorder treats a return of 0 as a successful decode into decoded.
     */
    public static int decode(byte[] encoded, int encoded_len, short[] decoded) {
        return mspeexDecoder.Decode(encoded, encoded_len, decoded);
    }

    public static int preprocess(short[] lin, Long len) {
        return mSpeexPreprocessor.Preprocess(lin, len);
    }

    /**
     * Uses the rate stored by init; AudioRecorder keeps using buf afterwards and treats 0 as
     * success.
     */
    public static int webRtcNS(short[] buf, int buflen) {
        return mWebRtcNsx.Process(iSamplingRate, buf, buflen);
    }

    public static void destory() {
        mspeexEncoder.Destory();
        mspeexDecoder.Destory();
        mSpeexPreprocessor.Destory();
        mWebRtcNsx.Destory();
    }
}
