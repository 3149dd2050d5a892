package com.evrelin.zxing.decoding;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evrelin.util.LogHelper;
import com.evrelin.zxing.camera.CameraManager;
import com.evrelin.zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import evrelin.talkback.R;

/**
 * 扫码界面的消息处理：开预览、把预览帧交给解码线程，解码结果回到界面线程交给 DecodeListener。
 */
public class CaptureActivityHandler extends Handler {

    public interface DecodeListener {
        void onStartPreview();

        void onReturnScanResult(Intent intent);

        void onLaunchProductQuery(Intent intent);

        void onDecodeSuccess(Result result, Bitmap barcode);

        void onDecodeFailed();
    }

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CameraManager cameraManager;
    private final DecodeListener listener;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running;

    public CaptureActivityHandler(CameraManager cameraManager, DecodeListener listener, Vector<BarcodeFormat> formats,
                                  String characterSet, ViewfinderView viewfinderView) {
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.listener = listener;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        decodeThread = new HandlerThread("BarcodeDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };

        running = true;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    /**
     * 在解码线程里解一帧 YUV 预览数据。
     */
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(cameraManager.buildLuminanceSource(data, width, height)));
            result = reader.decodeWithState(bitmap);
        } catch (Exception e) {
            // 本帧没有条码
        } finally {
            reader.reset();
        }
        if (result != null) {
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message message) {
        try {
            if (message.what == R.id.restart_preview) {
                restartPreviewAndDecode();
            } else if (message.what == DECODE_SUCCEEDED) {
                listener.onDecodeSuccess((Result) message.obj, null);
            } else if (message.what == DECODE_FAILED) {
                listener.onDecodeFailed();
                if (running) {
                    cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                }
            }
        } catch (Exception e) {
            LogHelper.writeException("CaptureActivityHandler.handleMessage Error", e);
        }
    }

    private void restartPreviewAndDecode() {
        if (running) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
            listener.onStartPreview();
        }
    }

    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // 继续退出
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        removeMessages(R.id.restart_preview);
    }
}
