// Stand-in for HeavenTao.Audio.WebRtcNsx (WebRTC's fixed-point noise suppressor): audio passes
// through unchanged.
package HeavenTao.Audio;

public class WebRtcNsx {
    public int Init(int rate, int policyMode) {
        return 0;
    }

    public int Process(int rate, short[] frame, int frameLen) {
        return 0;
    }

    public void Destory() {
    }
}
