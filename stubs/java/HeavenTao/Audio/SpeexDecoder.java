// Stand-in for HeavenTao.Audio.SpeexDecoder (a JNI wrapper of libspeex): hands each Speex frame
// on to the pure-Java Speex decoder of javasound-speex (org.xiph.speex), so frames are really
// decoded. Returns 0 when one frame was decoded into out, as the original does.
package HeavenTao.Audio;

public class SpeexDecoder {
    private org.xiph.speex.SpeexDecoder dec;

    public int Init(int rate) {
        dec = new org.xiph.speex.SpeexDecoder();
        return dec.init(rate >= 32000 ? 2 : rate >= 16000 ? 1 : 0, rate, 1, true) ? 0 : -1;
    }

    public int Decode(byte[] in, int len, short[] out) {
        if (dec == null) return -1;
        try {
            dec.processData(in, 0, len);
            short[] pcm = new short[dec.getProcessedDataByteSize() / 2];
            int n = dec.getProcessedData(pcm, 0);
            System.arraycopy(pcm, 0, out, 0, Math.min(n, out.length));
            return 0;
        } catch (Exception e) { // corrupt frame
            return -1;
        }
    }

    public void Destory() {
        dec = null;
    }
}
