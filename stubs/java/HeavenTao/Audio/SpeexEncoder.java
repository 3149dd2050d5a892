// Stand-in for HeavenTao.Audio.SpeexEncoder (a JNI wrapper of libspeex): hands each PCM frame on
// to the pure-Java Speex encoder of javasound-speex (org.xiph.speex), so frames are really
// encoded. Encode returns the encoded length (see below); Init returns 0 on success as the original does.
package HeavenTao.Audio;

public class SpeexEncoder {
    private org.xiph.speex.SpeexEncoder enc;

    /** rate 8000/16000/32000 picks narrow/wide/ultra-wide band; plcLoss is not used by this encoder. */
    public int Init(int rate, int vbr, int quality, int complexity, int plcLoss) {
        enc = new org.xiph.speex.SpeexEncoder();
        if (!enc.init(rate >= 32000 ? 2 : rate >= 16000 ? 1 : 0, quality, rate, 1)) return -1;
        enc.getEncoder().setComplexity(complexity);
        enc.getEncoder().setVbr(vbr != 0);
        return 0;
    }

    /**
     * Encodes one frame of pcm into out (the rest of out is zeroed) and returns the encoded length,
     * -1 on failure. The original wrote the length into size, which an immutable Long cannot carry
     * back, so the caller takes the return value instead.
     */
    public int Encode(short[] pcm, byte[] out, Long size) {
        if (enc == null) return -1;
        int n = enc.getFrameSize();
        short[] frame = pcm.length == n ? pcm : java.util.Arrays.copyOf(pcm, n);
        if (!enc.processData(frame, 0, n)) return -1;
        byte[] bits = new byte[Math.max(enc.getProcessedDataByteSize(), 1)];
        int len = enc.getProcessedData(bits, 0);
        if (len > out.length) return -1;
        java.util.Arrays.fill(out, (byte) 0);
        System.arraycopy(bits, 0, out, 0, len);
        return len;
    }

    public void Destory() {
        enc = null;
    }
}
