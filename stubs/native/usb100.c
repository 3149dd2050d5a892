/* Stand-in for the NS video SDK's native library libusb100: it only has to load before libns_sdk (the engine stand-in is ns_sdk.c). */
typedef int usb100_stand_in;
