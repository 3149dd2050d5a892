/* Stand-in for the NS video SDK's native library libmp4v2: it only has to load before libns_sdk (the engine stand-in is ns_sdk.c). */
typedef int mp4v2_stand_in;
