/* Stand-in for the NS video SDK's native library libP6300AVideoApi: it only has to load before libns_sdk (the engine stand-in is ns_sdk.c). */
typedef int P6300AVideoApi_stand_in;
