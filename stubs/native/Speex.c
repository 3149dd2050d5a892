/* Stand-in for HeavenTao's native library libSpeex, loaded by SpeexCodec: it only has to load (the Java stand-ins in HeavenTao.Audio do the work). */
typedef int Speex_stand_in;
