/*
 * Converts a YV12 or NV21 camera frame to I420 and applies a rotation chosen by an orientation
 * code and by whether the frame comes from the front camera. Neither method keeps state. Each
 * switch only picks which helper in YV12Rotation, RotateUtil or the caller's NV21Converter does
 * the pixel work, and returns that helper's buffer.
 */
package com.evrelin.main.support.media.rtc.stream.video.image;

import com.evrelin.main.support.media.rtc.video.hw.NV21Converter;
import com.evrelin.main.support.media.rtc.video.util.rotationutil.RotateUtil;
import com.evrelin.main.support.media.rtc.video.util.rotationutil.YV12Rotation;

public class ImageFormatManager {

    /**
     * For the front camera, codes 1927, 1928, 1929 and 1936 select the helpers for no rotation,
     * 90, 180 and 270 degrees. Any other code falls back to a plain YV12-to-I420 conversion with
     * no rotation. width and height describe the input frame.
     */
    public static byte[] convertYV12toI420AndRotate(byte[] data, int width, int height, int orientation, boolean isFront) {
        if (isFront) {
            switch (orientation) {
                case 1927:
                    return YV12Rotation.YV12ConvertToI420(data, width, height);
                case 1928:
                    return YV12Rotation.YV12Rotate90toI420(data, width, height);
                case 1929:
                    return YV12Rotation.YV12Rotate180toI420(data, width, height);
                case 1936:
                    return YV12Rotation.YV12Rotate270toI420(data, width, height);
                default:
                    return YV12Rotation.YV12ConvertToI420(data, width, height);
            }
        } else {
            // For the back camera, 1928 and 1936 swap helpers relative to the front branch, so
            // 1928 turns 270 degrees and 1936 turns 90. 1927 and 1929 behave as for the front
            // camera.
            switch (orientation) {
                case 1927:
                    return YV12Rotation.YV12ConvertToI420(data, width, height);
                case 1928:
                    return YV12Rotation.YV12Rotate270toI420(data, width, height);
                case 1929:
                    return YV12Rotation.YV12Rotate180toI420(data, width, height);
                case 1936:
                    return YV12Rotation.YV12Rotate90toI420(data, width, height);
                default:
                    return YV12Rotation.YV12ConvertToI420(data, width, height);
            }
        }
    }

    /**
     * Does the same dispatch for NV21, using the caller's NV21Converter for colour conversion and,
     * in some variants, rotation. For code 1928 the frame is first turned 90 degrees by RotateUtil
     * into a new NV21 array. It is then converted as is for the front camera, or converted with a
     * further 180-degree turn for the back camera.
     */
    public static byte[] convertNV21toI420AndRotate(byte[] data, int width, int height, int orientation, boolean isFront, NV21Converter NV21Converter) {
        byte[] tmpArr;
        if (isFront) {
            switch (orientation) {
                case 1927:
                    return NV21Converter.convert(data);
                case 1928:
                    tmpArr = RotateUtil.rotateNV21Degree90(data, width, height);
                    return NV21Converter.convert(tmpArr);
                case 1929:
                    return NV21Converter.convertAndRotate180(data, width, height);
                case 1936:
                    // Front-camera code 1936 uses the converter's negative-90 variant, while the
                    // back camera uses its plain 90 variant for the same code.
                    return NV21Converter.convertAndRotateNegative90(data, width, height);
                default:
                    return NV21Converter.convert(data);
            }
        } else {
            switch (orientation) {
                case 1927:
                    return NV21Converter.convert(data);
                case 1928:
                    tmpArr = RotateUtil.rotateNV21Degree90(data, width, height);
                    return NV21Converter.convertAndRotate180(tmpArr, width, height);
                case 1929:
                    return NV21Converter.convertAndRotate180(data, width, height);
                case 1936:
                    return NV21Converter.convertAndRotate90(data, width, height);
                default:
                    return NV21Converter.convert(data);
            }
        }
    }

}
