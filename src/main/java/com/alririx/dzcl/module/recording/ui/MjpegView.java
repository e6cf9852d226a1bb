/*
 * Plays an MJPEG preview. setSource starts a background thread that reads frames from a
 * MjpegInputStream into the volatile frame field and calls postInvalidate. onDraw then paints the
 * latest frame on black, placed by destRect according to displayMode. Starting a new source first
 * stops the old one, and each thread checks that its own stream is still the current source. A
 * thread left over from an earlier source therefore stops publishing frames. It ends when that
 * check fails, when streaming is cleared, or when a read throws IOException.
 */
package com.alririx.dzcl.module.recording.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;

/**
 * 显示 HTTP 实时预览：后台线程从 MjpegInputStream 读帧，每一帧到达后重画，直到 stopPlayback。
 */
public class MjpegView extends View {
    /** 原始大小，居中 */
    public static final int SIZE_STANDARD = 1;
    /** 保持画面比例，尽量填满 */
    public static final int SIZE_BEST_FIT = 4;
    /** 拉伸填满 */
    public static final int SIZE_FULLSCREEN = 8;
    /** 按 setResolution 给出的比例，尽量填满 */
    public static final int SIZE_RESOLUTION = 16;

    private int displayMode = SIZE_BEST_FIT;
    private int resolutionWidth, resolutionHeight;
    private boolean showFps;
    /**
     * Written on the UI thread and read on the reading thread, hence volatile.
     */
    private volatile boolean streaming;
    /**
     * Only the latest decoded frame is kept; frames that arrive faster than the view redraws
     * replace each other unseen.
     */
    private volatile Bitmap frame;
    private MjpegInputStream source;
    private Thread thread;
    /**
     * frames, fpsStart and fps are advanced by countFps on the reading thread; onDraw only reads
     * fps.
     */
    private int frames;
    private long fpsStart;
    private String fps = "";
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size in pixels for the fps label, whose baseline is drawn at y = 40.
        paint.setTextSize(32);
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        invalidate();
    }

    public void setResolution(int width, int height) {
        resolutionWidth = width;
        resolutionHeight = height;
        invalidate();
    }

    public void showFps(boolean show) {
        showFps = show;
        invalidate();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setSource(final MjpegInputStream stream) {
        // Closes any previous stream first, so only one stream is current at a time.
        stopPlayback();
        source = stream;
        streaming = true;
        fpsStart = System.currentTimeMillis();
        frames = 0;
        thread = new Thread("MjpegView") {
            @Override
            public void run() {
                try {
                    // Checking source == stream lets an older thread exit after setSource replaced
                    // its stream, even though streaming was set back to true for the new one.
                    while (streaming && source == stream) {
                        Bitmap bitmap = stream.readMjpegFrame();
                        // Rechecked after the blocking read, so a frame decoded from a stream that
                        // was replaced meanwhile is dropped.
                        if (bitmap != null && source == stream) {
                            frame = bitmap;
                            countFps();
                            postInvalidate();
                        }
                    }
                } catch (IOException e) {
                    // 流被关闭或记录仪断开
                } finally {
                    // Only the thread of the current source clears streaming; an older thread
                    // ending must not mark the new playback as stopped.
                    if (source == stream) {
                        streaming = false;
                    }
                }
            }
        };
        thread.start();
    }

    private void countFps() {
        frames++;
        long now = System.currentTimeMillis();
        if (now - fpsStart >= 1000) {
            // Integer division over the elapsed window: 27 frames in 1350 ms give 27 * 1000 / 1350
            // = 20 fps. The count then restarts for the next window of at least one second.
            fps = frames * 1000 / (now - fpsStart) + " fps";
            frames = 0;
            fpsStart = now;
        }
    }

    public void stopPlayback() {
        streaming = false;
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing source makes a still-running thread fail its source == stream check.
            source = null;
        }
    }

    /**
     * 画面在视图中的位置，由显示模式决定。
     */
    Rect destRect(int bmw, int bmh) {
        int w = getWidth(), h = getHeight();
        if (displayMode == SIZE_FULLSCREEN) {
            return new Rect(0, 0, w, h);
        }
        if (displayMode == SIZE_STANDARD) {
            // Centres the frame at its own size; a frame larger than the view is cropped on both
            // sides.
            return new Rect((w - bmw) / 2, (h - bmh) / 2, (w + bmw) / 2, (h + bmh) / 2);
        }
        // The setResolution ratio is used only in SIZE_RESOLUTION and only when the width × height
        // product is positive. Otherwise, and for SIZE_BEST_FIT or any unlisted mode value, the
        // frame's own ratio is used.
        float ratio = displayMode == SIZE_RESOLUTION && resolutionWidth * resolutionHeight > 0
                ? (float) resolutionWidth / resolutionHeight : (float) bmw / bmh;
        // Fits to the width first and to the height only if the result is too tall. For example, a
        // 1280×720 frame in a 1080×1920 view gives ratio 1.78, dw 1080 and dh 607, centred with
        // its top at 656.
        int dw = w, dh = (int) (w / ratio);
        if (dh > h) {
            dh = h;
            dw = (int) (h * ratio);
        }
        return new Rect((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap bitmap = frame;
        if (bitmap != null) {
            // A null source rectangle draws the whole bitmap, scaled into the destination.
            canvas.drawBitmap(bitmap, null, destRect(bitmap.getWidth(), bitmap.getHeight()), paint);
        }
        if (showFps) {
            paint.setColor(Color.WHITE);
            canvas.drawText(fps, 10, 40, paint);
        }
    }
}
