/*
 * Holds one decoded WebP's description: a decoder handle kept as a long, the file name, loop and
 * frame counts, canvas size, and the first frame's raw pixel bytes. Only the handle can be changed
 * after construction.
 */
package com.melrevik.dontalk2.webp;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class WebpInfo {
    private long param;
    private String file_name;
    int loop_count;
    private byte[] first_frame;
    int total_frame_count;
    private int canvas_width;
    private int canvas_height;

    public WebpInfo(long param, String file_name, int loop_count, int total_frame_count, int canvas_width, int canvas_height, byte[] first_frame) {
        this.param = param;
        this.loop_count = loop_count;
        this.total_frame_count = total_frame_count;
        this.canvas_width = canvas_width;
        this.canvas_height = canvas_height;
        this.file_name = file_name;
        this.first_frame = first_frame;
    }

    public String getFileName(){
        return file_name;
    }

    public long getWebpDecoderHanle(){
        return param;
    }

    public void setWebpDecoderHanle(long param){
        this.param = param;
    }

    public int getLoopCount(){
        return loop_count;
    }

    public int getTotalFrameCount() {
        return total_frame_count;
    }

    public int getCanvasWidth(){
        return canvas_width;
    }

    public int getCanvasHeight() {
        return canvas_height;
    }

    public Bitmap getFirstFrameBitmap() {
        // A null or empty frame returns null.
        if (first_frame == null || first_frame.length == 0) return null;
        Bitmap result = null;
        // Each 4 bytes become one packed ARGB int, read big-endian by default. A 2×2 canvas
        // therefore needs 16 bytes in A,R,G,B order, giving 4 ints. Leftover bytes beyond a
        // multiple of 4 are dropped by the integer division, and createBitmap needs at least
        // canvas_width*canvas_height ints.
        int[] pixels=new int[first_frame.length/4];
        ByteBuffer.wrap(first_frame).asIntBuffer().get(pixels);
        result = Bitmap.createBitmap(pixels, canvas_width, canvas_height, Bitmap.Config.ARGB_8888);
        if (result == null) return null;
        return result;
    }
}
