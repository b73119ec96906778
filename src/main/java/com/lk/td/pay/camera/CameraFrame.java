/*
 * Presents a cropped rectangle of a camera preview frame's luminance plane to zxing as a
 * LuminanceSource. The constructor checks that the crop fits and keeps a reference to the frame
 * bytes. getRow, getMatrix and toBitmap copy out of the rectangle, locating each row by its offset
 * in the full-width data.
 */
package com.lk.td.pay.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * 相机预览帧（YUV，前 width*height 字节为亮度）中扫描框内的部分，供 zxing 解码
 */
public final class CameraFrame extends LuminanceSource {

    private final byte[] yuvData;
    private final int dataWidth;
    private final int left;
    private final int top;

    public CameraFrame(byte[] yuvData, int dataWidth, int dataHeight,
                       int left, int top, int width, int height) {
        super(width, height);
        // Rejects a crop that extends past the frame. dataHeight is used only for this check,
        // because rows are located using dataWidth alone.
        if (left < 0 || top < 0 || left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataWidth;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // Reuses the caller's buffer when it is long enough and otherwise returns a new one, so
        // callers must use the returned array.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Row y of the crop starts at (y + top) * dataWidth + left. With dataWidth 640, top 100,
        // left 80 and y 0, copying starts at byte 64080.
        System.arraycopy(yuvData, (y + top) * dataWidth + left, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        byte[] matrix = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(yuvData, (y + top) * dataWidth + left, matrix, y * width, width);
        }
        return matrix;
    }

    /**
     * 扫描框内的灰度图
     */
    public Bitmap toBitmap() {
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = (y + top) * dataWidth + left;
            for (int x = 0; x < width; x++) {
                int grey = yuvData[offset + x] & 0xff;
                // Multiplying by 0x00010101 copies the grey byte into red, green and blue, and the
                // 0xFF000000 alpha makes the pixel opaque. Grey 128 becomes 0xFF808080.
                pixels[y * width + x] = 0xFF000000 | (grey * 0x00010101);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
