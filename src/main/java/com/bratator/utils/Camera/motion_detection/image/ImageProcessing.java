/*
 * The Y plane holds width*height bytes and is followed by V,U byte pairs, one pair per 2x2 pixel
 * block. The array must hold at least frameSize + frameSize / 2 bytes.
 */
package com.bratator.utils.Camera.motion_detection.image;

/**
 * Conversion of the camera's preview frames (NV21, i.e. YUV420SP) to ARGB pixels.
 */
public class ImageProcessing {

    public static int[] decodeYUV420SPtoRGB(byte[] yuv420sp, int width, int height) {
        int frameSize = width * height;
        int[] rgb = new int[frameSize];
        for (int j = 0, yp = 0; j < height; j++) {
            // Rows j and j+1 read the same chroma row, and a new V,U pair is read on each even
            // column.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = Math.max((0xff & yuv420sp[yp]) - 16, 0);
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // clamp keeps each channel within 18 bits. The shifts move bits 10 to 17 of r, g
                // and b into the red, green and blue bytes, with alpha set opaque.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return rgb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }
}
