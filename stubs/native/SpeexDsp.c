/* Stand-in for HeavenTao's native library libSpeexDsp, loaded by SpeexCodec: it only has to load (the Java stand-ins in HeavenTao.Audio do the work). */
typedef int SpeexDsp_stand_in;
