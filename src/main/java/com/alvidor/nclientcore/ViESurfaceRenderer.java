/*
 * Draws video frames stored as RGB_565 pixels onto a SurfaceView's surface. CreateByteBuffer sizes
 * a bitmap and a direct buffer with two bytes per pixel. The caller fills that buffer, and
 * DrawByteBuffer copies it into the bitmap and passes it to DrawBitmap. DrawBitmap fits the frame
 * into dstRect with its aspect ratio kept and rotates it by the given angle. dstRect follows the
 * surface size reported by surfaceChanged and surfaceCreated, scaled by the fractions from
 * SetCoordinates. Most entry points lock the instance around the shared holder, bitmap and
 * rectangles; release hands teardown to the main thread, after which the drawing calls return
 * early.
 */
package com.alvidor.nclientcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;

public class ViESurfaceRenderer implements SurfaceHolder.Callback
{
    private final static String TAG = "WEBRTC-SurfaceRenderer";

    /**
     * The bitmap and byteBuffer are replaced together by CreateByteBuffer. The buffer holds
     * width*height*2 bytes, which is the pixel size of the RGB_565 bitmap.
     */
    private Bitmap bitmap = null;
    private ByteBuffer byteBuffer = null;
    private SurfaceView surfaceview_ = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * srcRect always spans the whole bitmap from (0,0). dstRect is the target area on the surface;
     * only its right and bottom are ever assigned, so its left and top stay 0.
     */
    private android.graphics.Rect srcRect = new android.graphics.Rect();
    private android.graphics.Rect dstRect = new android.graphics.Rect();
    /**
     * These are fractions of the surface size. The defaults of 0 and 1 make dstRect cover the full
     * surface.
     */
    private float dstTopScale = 0;
    private float dstBottomScale = 1;
    private float dstLeftScale = 0;
    private float dstRightScale = 1;

    /**
     * Posts work to the main looper. It stays null when the constructor gets no view.
     */
    private Handler handler_ = null;

    public void test(SurfaceView view)
    {

    }

    public ViESurfaceRenderer(SurfaceView view, android.content.Context context)
    {   
        Log.d(TAG, "ViESurfaceRenderer :" + view+","+context+","+this+","+android.os.Process.myTid() + "," + Thread.currentThread().getName());

        // With a null view the renderer keeps no holder or handler. Later draws then return at
        // once, and release does nothing off the main thread.
        if (view == null)
        {
            return;
        }

        handler_ = new Handler(context.getMainLooper());

        surfaceview_ = view;
        surfaceHolder = surfaceview_.getHolder();

        if (surfaceHolder == null)
        {
            Log.d(TAG, "ViESurfaceRenderer error:" + view+","+this+","+android.os.Process.myTid() + "," + Thread.currentThread().getName());
            return;
        }

        // View calls must run on the main thread. Hiding and re-showing the view makes it rebuild
        // its surface, so surfaceCreated fires for this callback. The callback is added before the
        // post, so it is registered whichever thread runs the constructor.
        surfaceHolder.addCallback(this);
        handler_.post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "ViESurfaceRenderer view.setVisibility");
                surfaceview_.setVisibility(View.INVISIBLE);
                surfaceview_.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the main thread, either directly or through release. The holder is cleared while
     * holding the instance lock, so a frame being drawn under that lock finishes first, and later
     * draws see null and stop.
     */
    protected void release_surface()
    {
        Log.d(TAG, "ViESurfaceRenderer::release_surface:" + surfaceview_ + ","+this + "," + android.os.Process.myTid() + "," + Thread.currentThread().getName());

        synchronized (this)
        {
            if (surfaceHolder != null)
            {
                surfaceHolder.removeCallback(this);
                surfaceHolder = null;
            }
        }

        // This is the same hide-and-show step the constructor posts, now run after the callback is
        // removed, so this renderer no longer hears about the rebuilt surface.
        if (surfaceview_ != null)
        {
            surfaceview_.setVisibility(View.INVISIBLE);
            surfaceview_.setVisibility(View.VISIBLE);
        }

        surfaceview_ = null;
    }

    protected void release()
    {
        Log.d(TAG, "ViESurfaceRenderer::release:" + surfaceHolder+","+surfaceview_+"," + this + "," + android.os.Process.myTid() + "," + Thread.currentThread().getName());

        // If calling release in main thread, just release it, otherwise
        // dispatch it to main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            release_surface();
            return;
        }

        // Without a view nothing was set up, so there is nothing to release.
        if (handler_ == null)
        {
            return;
        }

        // post returns false when the main looper is quitting. In that case release_surface never
        // runs, and only the log line below records it.
        boolean result = handler_.post(new Runnable()
        {
            @Override
            public void run()
            {
                release_surface();
            }
        });

        if (result == false)
        {
            Log.d(TAG, "ViESurfaceRenderer::release error:" + surfaceHolder+","+surfaceview_+"," + this + "," + android.os.Process.myTid() + "," + Thread.currentThread().getName());
        }
    }

    @Override
    protected void finalize()
    {
        Log.d(TAG, "ViESurfaceRender::~ViESurfaceRenderer:" + this+","+android.os.Process.myTid() + "," + Thread.currentThread().getName());
    }

    /**
     * Because left and top stay 0, the scales act as fractions measured from the origin. Example:
     * a 1080x1920 surface with right scale 0.5 and bottom scale 1 gives right 540 and bottom 1920.
     */
    private void changeDestRect(int dstWidth, int dstHeight)
    {
        dstRect.right = (int)(dstRect.left + dstRightScale * dstWidth);
        dstRect.bottom = (int)(dstRect.top + dstBottomScale * dstHeight);
    }

    /**
     * Called with the new surface size, so dstRect follows every resize.
     */
    synchronized public void surfaceChanged(SurfaceHolder holder, int format, int in_width, int in_height)
    {
        Log.d(TAG, "ViESurfaceRender::surfaceChanged");
        changeDestRect(in_width, in_height);

        Log.d(TAG, "ViESurfaceRender::surfaceChanged in_width:" + in_width
                + " in_height:" + in_height + " srcRect.left:" + srcRect.left
                + " srcRect.top:" + srcRect.top + " srcRect.right:"
                + srcRect.right + " srcRect.bottom:" + srcRect.bottom
                + " dstRect.left:" + dstRect.left + " dstRect.top:"
                + dstRect.top + " dstRect.right:" + dstRect.right
                + " dstRect.bottom:" + dstRect.bottom);
    }

    /**
     * Adopts the holder it is handed, then locks the canvas once only to read the surface frame
     * for dstRect. It posts the canvas back without drawing on it.
     */
    synchronized public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(TAG, "ViESurfaceRender::surfaceCreated:" + surfaceHolder+","+surfaceview_+","+this + "," + android.os.Process.myTid() + "," + Thread.currentThread().getName());

        if (holder != surfaceHolder)
        {
            surfaceHolder = holder;
            Log.d(TAG, "surfaceCreated surfaceHolder update ");
        }
        else
        {
            Log.d(TAG, "surfaceCreated surfaceHolder no update ");
        }

        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null)
        {
            android.graphics.Rect dst = surfaceHolder.getSurfaceFrame();
            if (dst != null)
            {
                changeDestRect(dst.right - dst.left, dst.bottom - dst.top);

                Log.d(TAG, "ViESurfaceRender::surfaceCreated dst.left:"
                        + dst.left + " dst.top:" + dst.top + " dst.right:"
                        + dst.right + " dst.bottom:" + dst.bottom
                        + " srcRect.left:" + srcRect.left + " srcRect.top:"
                        + srcRect.top + " srcRect.right:" + srcRect.right
                        + " srcRect.bottom:" + srcRect.bottom
                        + " dstRect.left:" + dstRect.left + " dstRect.top:"
                        + dstRect.top + " dstRect.right:" + dstRect.right
                        + " dstRect.bottom:" + dstRect.bottom);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
            Log.d(TAG, "surfaceCreated surfaceHolder.lockCanvas 3 ");
        }
        else
        {
            Log.d(TAG, "surfaceCreated surfaceHolder.lockCanvas null ");
        }
        Log.d(TAG, "surfaceCreated surfaceHolder.lockCanvas 4 ");
    }

    /**
     * Only logs. The holder is kept, so a later draw depends on lockCanvas returning null and
     * skips that frame.
     */
    synchronized public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(TAG, "ViESurfaceRenderer::surfaceDestroyed:" + surfaceHolder+","+surfaceview_+"," + this + "," + android.os.Process.myTid() + "," + Thread.currentThread().getName());
        return;
    }

    /**
     * Raises the calling thread to display priority only when no bitmap exists yet, that is, on
     * the first frame size; a failure to set the priority is ignored. This method takes no lock of
     * its own and is reached through the locked CreateByteBuffer.
     */
    public Bitmap CreateBitmap(int width, int height)
    {
        Log.d(TAG, "CreateByteBitmap " + width + ":" + height);

        if (bitmap == null)
        {
            try
            {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            } catch (Exception e)
            {
            }
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = height;
        srcRect.right = width;

        return bitmap;
    }

    /**
     * Example: 640x480 gives a 640x480 bitmap and a buffer of 614400 bytes. The caller must write
     * each frame into this returned buffer, because DrawByteBuffer reads only from it.
     */
    synchronized public ByteBuffer CreateByteBuffer(int width, int height)
    {
        if (bitmap != null)
        {
            bitmap = null;
            byteBuffer = null;
        }

        bitmap = CreateBitmap(width, height);
        byteBuffer = ByteBuffer.allocateDirect(width * height * 2);

        return byteBuffer;
    }

    /**
     * Only the right and bottom values feed changeDestRect. Without a holder, the new values wait
     * for the next surfaceChanged or surfaceCreated.
     */
    synchronized public void SetCoordinates(float left, float top,
            float right, float bottom)
    {
        Log.d(TAG, "SetCoordinates " + left + "," + top + ":" + right + ","
                + bottom);

        dstLeftScale = left;
        dstTopScale = top;
        dstRightScale = right;
        dstBottomScale = bottom;

        // Recompute the destination at once when a surface holder is present.
        if (surfaceHolder != null)
        {
            android.graphics.Rect dst = surfaceHolder.getSurfaceFrame();
            changeDestRect(dst.right - dst.left, dst.bottom - dst.top);
        }
    }

    private void saveBitmapToJPEG(int w, int h)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try
        {
            java.io.FileOutputStream fout2 = new java.io.FileOutputStream(
                    String.format("/sdcard/render_%dx%d.jpg", w, h));
            fout2.write(out.toByteArray());
            fout2.flush();
            fout2.close();
        } catch (java.io.IOException e)
        {
        }
    }

    /**
     * Does nothing until CreateByteBuffer has run. copyPixelsFromBuffer reads from the buffer's
     * current position and advances it, so the rewind makes every frame start at byte 0.
     */
    synchronized public void DrawByteBuffer(int rotate)
    {
        if (byteBuffer == null)
        {
            return;
        }

        byteBuffer.rewind();

        bitmap.copyPixelsFromBuffer(byteBuffer);

        DrawBitmap(rotate);
    }

    /**
     * Paints the surface opaque black. clear_screen_exec instead clears the pixels to transparent.
     */
    synchronized public void ClearDraw()
    {
        Log.d(TAG, "ClearDraw ");

        if (surfaceHolder == null)
        {
            return;
        }

        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas == null)
        {
            return;
        }

        canvas.drawColor(Color.BLACK);
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    // Fits an image of the given size into bound, keeping its aspect ratio
    // and centring it along the longer side.
    android.graphics.Rect RectSizeWithConstantRatio(android.graphics.Rect bound, int imgWidth, int imgHeight)
    {
        // Example: bound 0,0,1080,1920 (ratio 0.5625) and a 640x480 image (ratio 1.333). The image
        // is wider, so height = 1080/640*480 = 810 and top = (1920-810)/2 = 555, giving
        // 0,555,1080,1365. With equal ratios the copy of bound is returned unchanged. The result
        // is measured from 0, not from bound.left.
        android.graphics.Rect result = new android.graphics.Rect(bound);

        double surface_ratio = (double)(bound.right - bound.left) / (double)(bound.bottom - bound.top);
        double bit_map_ratio = (double)(imgWidth) / (double)(imgHeight);

        if (bit_map_ratio > surface_ratio)
        {
            int dst_height = (int)((double)(bound.right - bound.left)/(double)(imgWidth) * (double)(imgHeight));
            int dst_top = ((bound.bottom - bound.top) - dst_height) / 2;
            result.left = 0;
            result.top = dst_top;
            result.right = bound.right - bound.left;
            result.bottom = dst_top + dst_height;
        } else if (bit_map_ratio < surface_ratio)
        {
            int dst_width = (int)((double)(bound.bottom - bound.top)/(double)(imgHeight) * (double)(imgWidth));
            int dst_left = ((bound.right - bound.left) - dst_width) / 2;
            result.left = dst_left;
            result.top = 0;
            result.right = dst_left + dst_width;
            result.bottom = bound.bottom - bound.top;
        }

        return result;
    }

    /**
     * canvas_clear_count is the number of upcoming frames still to be cleared.
     * last_canvas_draw_rect is the draw area of the previous frame.
     */
    private int canvas_clear_count = 0;
    private Rect last_canvas_draw_rect = new Rect();

    /**
     * On the first frame the stored rect is empty, so no clearing is set off. After that, each
     * change of draw area schedules five cleared frames. The stored rect is never changed
     * afterwards, since RectSizeWithConstantRatio returns a fresh Rect each call.
     */
    public void clear_screen(Canvas canvas, Rect canvas_draw_rect)
    {
        if (!(last_canvas_draw_rect.equals(canvas_draw_rect))
                && (!last_canvas_draw_rect.isEmpty()))
        {
            canvas_clear_count = 5;
        }

        // First clear entire screen, then draw our bitmap on screen.
        // value > 0 means the screen still has to be cleared to make sure
        // the entire background is clean.
        if (canvas_clear_count > 0)
        {
            clear_screen_exec(canvas);
            canvas_clear_count--;
        }

        last_canvas_draw_rect = canvas_draw_rect;
    }

    public void clear_screen_exec(Canvas canvas)
    {
        // PorterDuff CLEAR ignores the colour and sets every pixel of the canvas to transparent.
        canvas.drawColor(Color.BLACK, android.graphics.PorterDuff.Mode.CLEAR);
        Log.d(TAG, "clear_screen_exec");
    }

    /**
     * Takes no lock itself; DrawByteBuffer calls it while holding the instance lock. The matrix
     * scales the bitmap to the fitted size, shifts it by the centring offset, then rotates it
     * about the centre of the fitted area.
     */
    public void DrawBitmap(int rotate)
    {
        if (bitmap == null)
        {
            return;
        }

        if (surfaceHolder == null)
        {
            return;
        }

        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null)
        {
            Matrix matrix = new Matrix();
            float dx = 0;
            float dy = 0;
            float sx = 0;
            float sy = 0;
            float pox = 0;
            float poy = 0;

            android.graphics.Rect canvas_draw_rect;

            // Example for 90 with a 640x480 frame on a 1080x1920 dstRect: the swapped 480x640
            // frame fits as 1080x1440, so sx = sy = 2.25. The pivot is (720,540), dx = 420 and dy
            // = 180. After rotation x spans 0 to 1080 and y spans 240 to 1680, which is the fitted
            // area.
            if (90 == rotate || 270 == rotate)
            {
                android.graphics.Rect tmpRect = new android.graphics.Rect(srcRect);
                tmpRect.bottom = srcRect.right;
                tmpRect.right = srcRect.bottom;
                canvas_draw_rect = RectSizeWithConstantRatio(dstRect, tmpRect.right, tmpRect.bottom);
                sx = (float) canvas_draw_rect.width() / srcRect.height();
                sy = (float) canvas_draw_rect.height() / srcRect.width();
                // The pivot is taken before rotation, when the scaled bitmap is still 1440 wide
                // and 1080 tall, so the height is used for x and the width for y.
                pox = canvas_draw_rect.height() / 2;
                poy = canvas_draw_rect.width() / 2;

                if (90 == rotate)
                {
                    dx = (dstRect.height() - canvas_draw_rect.width()) / 2;
                    dy = -((dstRect.width() - canvas_draw_rect.height()) / 2);
                }
                else
                {
                    dx = -(dstRect.height() - canvas_draw_rect.width()) / 2;
                    dy = (dstRect.width() - canvas_draw_rect.height()) / 2;
                }
            }
            else
            {
                canvas_draw_rect = RectSizeWithConstantRatio(dstRect, srcRect.right, srcRect.bottom);
                sx = (float) canvas_draw_rect.width() / srcRect.width();
                sy = (float) canvas_draw_rect.height() / srcRect.height();
                pox = canvas_draw_rect.width() / 2;
                poy = canvas_draw_rect.height() / 2;

                // Example for 0: a 640x480 frame fits as 1080x810, so dx = 0 and dy = 555. Any
                // other angle takes the negated offsets. At 180 the rotation about (540,405) maps
                // y to 810 minus y, so dy = -555 lands the frame back at 555 to 1365.
                if (0 == rotate)
                {
                    dx = (dstRect.width() - canvas_draw_rect.width()) / 2;
                    dy = (dstRect.height() - canvas_draw_rect.height()) / 2;
                }
                else
                {
                    dx = -(dstRect.width() - canvas_draw_rect.width()) / 2;
                    dy = -(dstRect.height() - canvas_draw_rect.height()) / 2;
                }
            }

            // Clearing happens before the bitmap is drawn, so the previous frame's area is wiped
            // without removing this one.
            clear_screen(canvas, canvas_draw_rect);

            matrix.postScale(sx, sy);
            matrix.postTranslate(dx, dy);
            matrix.postRotate(rotate, pox, poy);
            canvas.drawBitmap(bitmap, matrix, null);

            surfaceHolder.unlockCanvasAndPost(canvas);
        } else
        {
            Log.d(TAG, "surfaceHolder.lockCanvas null ");
        }
    }
}
