/* Stand-in for the NS video SDK's native library libfec_buff: it only has to load before libns_sdk (the engine stand-in is ns_sdk.c). */
typedef int fec_buff_stand_in;
