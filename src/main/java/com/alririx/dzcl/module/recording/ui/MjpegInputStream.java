/*
 * Reads JPEG frames out of a continuous MJPEG byte stream by scanning for the JPEG start and end
 * markers instead of parsing multipart headers. readMjpegFrame discards skip frames, then decodes
 * the next one with BitmapFactory. close aborts the underlying HTTP connection when the wrapped
 * stream supports that.
 */
package com.alririx.dzcl.module.recording.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.conn.ConnectionReleaseTrigger;

/**
 * 从记录仪 8192 端口的 multipart MJPEG 流中逐帧读出 JPEG 图像。
 */
public class MjpegInputStream extends DataInputStream {
    /**
     * The JPEG start-of-image marker is FF D8 and end-of-image is FF D9; both begin with the same
     * FF byte.
     */
    private static final int SOI_1 = 0xFF, SOI_2 = 0xD8, EOI_2 = 0xD9;
    /**
     * 每解码一帧之前丢弃的帧数。
     */
    private int skip = 0;
    private final InputStream source;

    public MjpegInputStream(InputStream in) {
        // The 64 KB buffer serves the single-byte read() calls in readJpeg without going to the
        // network stream for each byte.
        super(new BufferedInputStream(in, 64 * 1024));
        // The unwrapped stream is kept so close can reach the connection beneath the buffer.
        source = in;
    }

    /**
     * 流没有尽头，所以 HTTP 连接直接断开，而不是读完剩余内容。
     */
    @Override
    public void close() throws IOException {
        if (source instanceof ConnectionReleaseTrigger) {
            ((ConnectionReleaseTrigger) source).abortConnection();
        } else {
            super.close();
        }
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    /**
     * 跳过 skip 帧，返回下一帧解码后的图像；流结束时抛出 IOException。
     */
    public Bitmap readMjpegFrame() throws IOException {
        for (int i = 0; i < skip; i++) {
            readJpeg();
        }
        byte[] jpeg = readJpeg();
        // decodeByteArray returns null for bytes it cannot decode, so a corrupt frame reaches the
        // caller as null.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * 读出下一张 JPEG 的字节，从 FFD8 到 FFD9；其间的 multipart 头和边界被丢弃。
     */
    byte[] readJpeg() throws IOException {
        int prev = 0, cur;
        while ((cur = read()) != -1) {
            // prev starts at 0, so a D8 as the very first byte is not taken for a marker.
            if (prev == SOI_1 && cur == SOI_2) {
                break;
            }
            prev = cur;
        }
        if (cur == -1) {
            throw new IOException("MJPEG stream ended");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(32 * 1024);
        frame.write(SOI_1);
        frame.write(SOI_2);
        // Reset so the D8 just written cannot pair with the next byte; the frame ends at the first
        // FF D9 pair after the start marker.
        prev = 0;
        while ((cur = read()) != -1) {
            frame.write(cur);
            if (prev == SOI_1 && cur == EOI_2) {
                return frame.toByteArray();
            }
            prev = cur;
        }
        throw new IOException("MJPEG stream ended inside a frame");
    }
}
