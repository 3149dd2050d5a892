// Stand-in for HeavenTao.Audio.SpeexPreprocessor (libspeexdsp's preprocessor: denoise, AGC,
// dereverb). javasound-speex has no preprocessor, so audio passes through unchanged.
package HeavenTao.Audio;

public class SpeexPreprocessor {
    public int Init(int rate, int frameSize, int denoise, int noiseSuppress, int agc, int agcLevel,
                    int agcIncrement, int dereverb, int dereverbLevel, int vad, long echoState,
                    int probStart, int probContinue) {
        return 0;
    }

    public int Preprocess(short[] frame, Long voiceActivity) {
        return 0;
    }

    public void Destory() {
    }
}
