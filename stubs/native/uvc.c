/* Stand-in for the NS video SDK's native library libuvc: it only has to load before libns_sdk (the engine stand-in is ns_sdk.c). */
typedef int uvc_stand_in;
