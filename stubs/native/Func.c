/* Stand-in for HeavenTao's native library libFunc, loaded by SpeexCodec: it only has to load (the Java stand-ins in HeavenTao.Audio do the work). */
typedef int Func_stand_in;
