/* Stand-in for libyuv, loaded by LibYuvUtil before libyuv_utils: it only has to load (yuv_utils.c does the conversions). */
typedef int yuv_stand_in;
