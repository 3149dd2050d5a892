/* Stand-in for HeavenTao's native library libWebRtcNs, loaded by SpeexCodec: it only has to load (the Java stand-ins in HeavenTao.Audio do the work). */
typedef int WebRtcNs_stand_in;
