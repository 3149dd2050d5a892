/*
 * Rotates and repacks camera frames stored as NV21 (a Y plane followed by interleaved V/U byte
 * pairs) or as planar YV12/I420 (a Y plane followed by two quarter-size chroma planes). Each
 * rotation allocates a new array of width*height*3/2 bytes and reads source columns or rows in the
 * order the turned image needs. The three dispatch methods at the end map a Config orientation
 * value and a soft/hard decode flag to one rotation. The two convert variants then repack the
 * result to NV12, either through convertNV21toNV12 here or through YV12Rotation. It also writes
 * raw bytes to a file, and it stores the list of supported resolutions as one semicolon-joined
 * string in SharedPreferences.
 */
package com.evrelin.main.support.media.rtc.video.util.rotationutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.evrelin.main.support.media.rtc.video.config.Config;

/**
 * Description:yuv数据的旋转
 */
public class RotateUtil {

    /**
     * 顺时针旋转90度
     *
     * @param input
     * @param width
     * @param height
     * @return
     */
    public static byte[] rotateNV21Degree90(byte[] input, int width, int height) {
        int wh = width * height;
        // Shift binds looser than addition, so this is (2*wh + wh) >> 1, that is 3*wh/2; for a 4x2
        // frame wh is 8 and the buffer is 12 bytes.
        int i = (wh << 1) + wh >> 1;
        byte[] output = new byte[i];
        int k = 0;
        // Y部分
        for (int j = 0; j < width; j++) {
            for (int a = height - 1; a >= 0; a--) {
                output[k++] = input[a * width + j];
            }
        }

        // UV部分，从后往前遍历，每行的顺序没变
        i--;
        // Chroma is written from the end of the buffer backwards, starting with the rightmost byte
        // pair, so read forwards the leftmost pair column comes first and each column's rows run
        // bottom to top, while byte j-1 still lands just before byte j. For a 4x4 frame the
        // forward output is in[20],in[21],in[16],in[17],in[22],in[23],in[18],in[19].
        for (int j = width - 1; j > 0; j -= 2) {
            for (int a = 0; a < height >> 1; a++) {
                output[i--] = input[wh + a * width + j];
                output[i--] = input[wh + a * width + (j - 1)];
            }
        }
        return output;
    }

    /**
     * 输入NV21，输出NV12
     *
     * @param data
     * @param width
     * @param height
     * @return
     */
    public static byte[] convertNV21toNV12(byte[] data, int width, int height) {
        // The output has the input's full length; width and height only mark where the Y plane
        // ends, and a frame turned by 90 degrees keeps the same width*height, so callers pass the
        // unrotated sizes.
        int size = data.length;
        byte[] bt = new byte[size];
        int ysize = width * height;
        System.arraycopy(data, 0, bt, 0, ysize);
        for (int i = 0; i < ysize; i++) {
            bt[i] = data[i];
        }
        // These two loops swap the bytes of every chroma pair, so with ysize 8, data[8] and
        // data[9] end up in bt[9] and bt[8]; the bound ysize/2 covers the whole interleaved plane
        // of width*height/2 bytes.
        for (int i = 0; i < ysize / 2; i += 2) {
            bt[ysize + i + 1] = data[ysize + i];
        }
        for (int i = 0; i < ysize / 2; i += 2) {
            bt[ysize + i] = data[ysize + i + 1];
        }
        return bt;
    }

    /**
     * NV21逆时针旋转90度
     *
     * @param inbytes 输入的NV21数据
     * @param width   视频宽
     * @param height  视频高
     * @return 旋转90的NV21
     */
    public static byte[] rotateNV21Negative90(byte[] inbytes, int width, int height) {
        byte[] outbytes = new byte[width * height * 3 / 2];
        int uvHeight = height >> 1;
        int k = 0;
        // Output row i is source column width-1-i read top to bottom, a counter-clockwise turn;
        // nPos moves down one full row per step.
        for (int i = 0; i < width; i++) {
            int nPos = width - 1;
            for (int j = 0; j < height; j++) {
                outbytes[k] = inbytes[nPos - i];
                k++;
                nPos += width;
            }
        }
        // i advances by one chroma pair; nPos points at the last byte of a chroma row, so i=0
        // takes bytes width-2 and width-1 from each chroma row top to bottom, copying the pair in
        // its stored order.
        for (int i = 0; i < width; i += 2) {
            int nPos = width * height + width - 1;
            for (int j = 0; j < uvHeight; j++) {
                outbytes[k] = inbytes[nPos - i - 1];
                outbytes[k + 1] = inbytes[nPos - i];
                k += 2;
                nPos += width;
            }
        }
        return outbytes;
    }

    /**
     * NV21顺时针旋转90度
     *
     * @param inbytes 输入的NV21数据
     * @param width   视频宽
     * @param height  视频高
     * @return 旋转90的NV21
     */
    public static byte[] rotateNV21Positive90(byte[] inbytes, int width, int height) {

        byte[] outbytes = new byte[width * height * 3 / 2];

        int uvHeight = 0;
        // If either size is zero, uvHeight stays 0 and the chroma loop copies nothing.
        if (width != 0 && height != 0) {
            uvHeight = height >> 1; // uvHeight = height / 2
        }


        int k = 0;
        for (int i = 0; i < width; i++) {
            // Each column starts at the bottom row and moves up, so output row i is source column
            // i read bottom to top, a clockwise turn.
            int nPos = (height - 1) * width;
            for (int j = 0; j < height; j++) {
                outbytes[k] = inbytes[nPos + i]; // 其实就是取每一列的Y数据
                k++;
                nPos -= width;
            }
        }
        for (int i = 0; i < width; i += 2) {
            // Starts at the last chroma row; each pass copies the byte pair at columns i and i+1
            // of every chroma row from bottom to top, keeping the pair's stored order.
            int nPos = width * height + (uvHeight - 1) * width;
            for (int j = 0; j < uvHeight; j++) {
                outbytes[k] = inbytes[nPos + i]; // 其实就是取每一列的U数据
                outbytes[k + 1] = inbytes[nPos + i + 1]; // 其实就是取每一列的V数据
                k += 2;
                nPos -= width;
            }
        }
        return outbytes;
    }

    /**
     * Writes length bytes of data from offset, appending when append is true and otherwise
     * replacing the file; failures are only printed, so callers cannot tell whether the write
     * worked.
     */
    public static void save(byte[] data, int offset, int length,
                            File file, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(data, offset, length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // out stays null when opening failed, so only a stream that was opened gets flushed
            // and closed.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取当前手机支持的分辨率
     *
     * @param context
     */
    public static List<String> getSupportResolution(Context context) {
        // This empty ArrayList is returned when nothing has been stored.
        List<String> resolutionList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("easy_pref", Context.MODE_PRIVATE);
        String resolution = sp.getString("k_resolution", "");
        if (!TextUtils.isEmpty(resolution)) {
            String[] pResolution = resolution.split(";");
            // split drops trailing empty strings, so a stored ";" gives an empty array and the
            // empty list is kept, while "a;b;" gives two entries.
            if (pResolution.length > 0) {
                // Arrays.asList returns a fixed-size list backed by the array, so callers cannot
                // add to or remove from a non-empty result.
                resolutionList = Arrays.asList(pResolution);
            }
        }
        return resolutionList;
    }

    /**
     * 保存当前手机支持的分辨率
     *
     * @param context
     */
    public static void saveSupportResolution(Context context, String str) {
        SharedPreferences sp = context.getSharedPreferences("easy_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores str unchanged under the key the getter splits on ";", so entries must be joined
        // that way; commit writes before returning.
        editor.putString("k_resolution", str).commit();
    }


    /**
     * YV12格式顺时针旋转180度（因为YV12和I420只是UV的顺序不同，所以可以共用一套旋转方法）
     *
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] rotateYUV420PDegree180(byte[] data, int imageWidth, int imageHeight) {
        int ySize = imageWidth * imageHeight;
        byte[] yuv = new byte[ySize * 3 / 2];
        int count = 0;
        // Turning a plane by 180 degrees reverses its byte order, so the Y plane is copied last
        // byte first.
        for (int i = ySize - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }

        // 两个色度平面各自按行倒序、行内倒序取数据
        int quarter = ySize >> 2;
        int uvWidth = imageWidth >> 1;
        int uvHeight = imageHeight >> 1;
        // With even sizes quarter is one chroma plane; rowStart starts at the end of the first
        // plane and drops a chroma row per pass, and the same position plus quarter reaches the
        // second plane. For 4x2, yuv[8]=data[9], yuv[9]=data[8], yuv[10]=data[11],
        // yuv[11]=data[10].
        int rowStart = ySize + quarter;
        for (int row = 0; row < uvHeight; row++) {
            rowStart -= uvWidth;
            for (int col = uvWidth - 1; col >= 0; col--) {
                int pos = rowStart + col;
                yuv[count] = data[pos];
                yuv[count + quarter] = data[pos + quarter];
                count++;
            }
        }
        return yuv;
    }

    /**
     * YV12的顺时针旋转90度（因为YV12和I420只是UV的顺序不同，所以可以共用一套旋转方法）
     *
     * @param data
     * @param imageWidth
     * @param imageHeight
     * @return
     */
    public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        int uPos = imageWidth * imageHeight;
        byte[] yuv = new byte[uPos * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // pos1 starts one row past the Y plane and steps up before each read, so output row x is
        // source column x from bottom to top, a clockwise turn.
        for (int x = 0; x < imageWidth; x++) {
            int pos1 = uPos;
            for (int y = 0; y < imageHeight; y++) {
                pos1 -= imageWidth;
                yuv[i] = data[pos1 + x];
                i++;
            }
        }
        int quarter = uPos >> 2;
        int uvWidth = imageWidth >> 1;
        int uvHeight = imageHeight >> 1;
        // The same walk runs over the chroma planes: startPos starts at the end of the first plane
        // and drops one chroma row per step, and the +quarter offset reads and writes the second
        // plane alongside, so the plane order is kept.
        for (int i1 = 0; i1 < uvWidth; i1++) {
            int startPos = uPos + quarter;
            for (int i2 = 0; i2 < uvHeight; i2++) {
                startPos -= uvWidth;
                yuv[i] = data[startPos + i1];
                yuv[i + quarter] = data[startPos + i1 + quarter];
                i++;
            }
        }
        return yuv;
    }

    /** YV12逆时针旋转90度
     * @param inbytes  输入YV12
     * @param width    宽
     * @param height   高
     * @return
     */
    public static byte[] YUV420PRotate90(byte[] inbytes, int width, int height) {
        byte[] outbytes = new byte[width * height * 3 / 2];
        int uvHeight = 0;
        if (width != 0 && height != 0) {
            uvHeight = height >> 1; // uvHeight = height / 2
        }
        int k =0;
        // Output row i is source column i read from the top row down; nPos steps one full row each
        // time.
        for (int i = 0; i < width; i++) {
            int nPos = 0;
            for (int j = 0; j < height; j++) {
                outbytes[k] = inbytes[nPos + i]; // 其实就是取每一列的Y数据
                k++;
                nPos += width;
            }
        }
        int uvWidth = width >> 1;
        int quarter = width * height >> 2;
        // Copies chroma column i of each plane from top to bottom; nPos advances by uvWidth
        // because chroma rows are half as wide, and the +quarter offset covers the second plane.
        for (int i = 0; i < uvWidth; i++) {
            int nPos = width * height; // 这里之所以先加上width * height是为了跳过Y而取U
            for (int j = 0; j < uvHeight; j++) {
                // 这里要注意的是取得是每一列的UV数据，而不是每一行的UV数据 切记
                outbytes[k] = inbytes[nPos + i]; // 其实就是取每一列的U数据
                outbytes[k + quarter] = inbytes[nPos + i + quarter]; // 其实就是取每一列的V数据
                k++;
                nPos += uvWidth;
            }
        }
        return outbytes;
    }
    /**
     * YV12逆时针旋转90度
     * @param inbytes
     * @param width
     * @param height
     * @return
     */
    public static byte[] YUV420PRotateNegative90(byte[] inbytes, int width, int height) {
        byte[] outbytes = new byte[width * height * 3 / 2];
        int uvHeight = 0;
        if (width != 0 && height != 0) {
            uvHeight = height >> 1; // uvHeight = height / 2
        }
        int k =0;
        int nPos;
        // Output row i is source column width-1-i read top to bottom.
        for (int i = 0; i < width; i++) {
            nPos = width - 1;
            for (int j = 0; j < height; j++) {
                outbytes[k] = inbytes[nPos - i];
                k++;
                nPos += width;
            }
        }
        int uvWidth = width >> 1;
        int quarter = width * height >> 2;
        for (int i = 0; i < uvWidth; i++) {
            // 上面Y数据以及取完了，所以这里要加上width * height,这样就轻松的跳过了Y数据
            nPos = width * height + uvWidth - 1;
            // nPos starts on the last column of the first chroma plane's top row, so pass i copies
            // chroma column uvWidth-1-i downwards, in both planes via the quarter offset.
            for (int j = 0; j < uvHeight; j++) {
                // 这里要注意的是取得是每一列的UV数据，而不是每一行的UV数据 切记
                outbytes[k] = inbytes[nPos - i];
                outbytes[k + quarter] = inbytes[nPos - i + quarter];
                k++;
                nPos += uvWidth;
            }
        }
        return outbytes;
    }
    /**
     * 将YV12格式数据根据屏幕方向进行旋转并转化成NV12格式数据
     * @param input
     * @param width
     * @param height
     */

    public static byte[] convertYV12toNV12AndRotate(byte[] input, int width, int height,int angle,boolean isSoftDecode) {

        byte[] output = null;

        // For soft decode, PORTRAIT_UP uses the clockwise quarter turn and PORTRAIT_DOWN the
        // 270-degree one, and the hard decode branch swaps those two. LANDSCAPE_RIGHT turns by 180
        // in both modes, while LANDSCAPE_LEFT and any other value only repack.
        if (isSoftDecode) {
            switch (angle) {

                case Config.ORIENTATION_LANDSCAPE_LEFT:
                    output = YV12Rotation.convertYV12toNV12(input, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    // The turned frame has the same width*height bytes of Y, so the unrotated
                    // width and height still give convertYV12toNV12 the right plane sizes.
                    output = YV12Rotation.convertYV12toNV12(YV12Rotation.YV12Rotate90Only(input, width, height),width,height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    output = YV12Rotation.convertYV12toNV12(YV12Rotation.YV12Rotate180Only(input, width, height),width,height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    output = YV12Rotation.convertYV12toNV12(YV12Rotation.YV12Rotate270Only(input, width, height),width,height);
                    break;
                default:
                    output = YV12Rotation.convertYV12toNV12(input, width, height);
                    break;
            }
        }else{
            switch (angle) {

                case Config.ORIENTATION_LANDSCAPE_LEFT:
                    output = YV12Rotation.convertYV12toNV12(input, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    output = YV12Rotation.convertYV12toNV12(YV12Rotation.YV12Rotate270Only(input, width, height),width,height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    output = YV12Rotation.convertYV12toNV12(YV12Rotation.YV12Rotate180Only(input, width, height),width,height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    output = YV12Rotation.convertYV12toNV12(YV12Rotation.YV12Rotate90Only(input, width, height),width,height);
                    break;
                default:
                    output = YV12Rotation.convertYV12toNV12(input, width, height);
                    break;
            }
        }
        return output;
    }

    /**
     * 将NV21格式数据根据屏幕方向进行旋转并转化成NV12格式数据
     * @param input
     * @param width
     * @param height
     */

    public static byte[] convertNV21toNV12AndRotate(byte[] input,int width, int height,int angle,boolean isSoftDecode) {
        byte[] output = null;
        // Uses the same mapping as the YV12 variant, with rotateNV21Degree90 for the clockwise
        // turn, rotateNV21Negative90 for the counter-clockwise one and NV21Rotation for 180.
        if (isSoftDecode) {
            switch (angle) {
                case Config.ORIENTATION_LANDSCAPE_LEFT:
                    output = convertNV21toNV12(input,width,height);
                    break;
                case Config.ORIENTATION_PORTRAIT_UP:
                    output = convertNV21toNV12(rotateNV21Degree90(input,width,height), width, height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    output = convertNV21toNV12(NV21Rotation.rotateNV21Degree180(input, width, height), width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    output = convertNV21toNV12(rotateNV21Negative90(input, width, height), width, height);
                    break;
                default:
                    output = convertNV21toNV12(input,width,height);
                    break;
            }
        }else{
            // There is no LANDSCAPE_LEFT case here, so that value falls to default, which repacks
            // without turning, as the soft decode branch does explicitly.
            switch (angle) {
                case Config.ORIENTATION_PORTRAIT_UP:
                    output = convertNV21toNV12(rotateNV21Negative90(input,width,height),width,height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    output = convertNV21toNV12(NV21Rotation.rotateNV21Degree180(input, width, height), width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    output = convertNV21toNV12(rotateNV21Degree90(input, width, height), width, height);
                    break;
                default:
                    output = convertNV21toNV12(input,width,height);
                    break;
            }
        }
        return output;
    }

    /**
     * 将NV21格式数据根据屏幕方向进行旋转
     * @param input
     * @param width
     * @param height
     */

    public static byte[] onlyRotateNV21(byte[] input, int width, int height,int angle,boolean isSoftDecode) {
        byte[] output = null;
        if (isSoftDecode) {
            switch (angle) {
                case Config.ORIENTATION_PORTRAIT_UP:
                    output = rotateNV21Degree90(input,width,height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    output = NV21Rotation.rotateNV21Degree180(input, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    output = rotateNV21Negative90(input, width, height);
                    break;
                default:
                    // When no turn applies, the input array itself is returned rather than a copy,
                    // so writing to the result changes the caller's frame.
                    output = input;
                    break;
            }
        }else{
            switch (angle) {
                case Config.ORIENTATION_PORTRAIT_UP:
                    output = rotateNV21Negative90(input,width,height);
                    break;
                case Config.ORIENTATION_LANDSCAPE_RIGHT:
                    output = NV21Rotation.rotateNV21Degree180(input, width, height);
                    break;
                case Config.ORIENTATION_PORTRAIT_DOWN:
                    output = rotateNV21Degree90(input, width, height);
                    break;
                default:
                    output = input;
                    break;
            }
        }
        return output;
    }
}
