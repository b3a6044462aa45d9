/*
 * Each call to detect clones the incoming ARGB frame and swaps it in as the shared previous frame
 * under the class lock before comparing. The first frame and any frame after a size change report
 * no motion, but they still become the reference.
 */
package com.bratator.utils.Camera.motion_detection.detection;

/**
 * Motion between two camera frames: a frame moves when enough of its pixels changed brightness against the
 * previous frame. The previous frame is kept across instances, since a new detector is made for each frame.
 */
public class RgbMotionDetection {

    /** Brightness change (0-255) from which a pixel counts as changed */
    private static final int PIXEL_THRESHOLD = 50;
    /** Share of changed pixels from which the frame counts as moving, in thousandths */
    private static final int FRAME_THRESHOLD_PER_MILLE = 10;

    private static int[] previous = null;
    private static int previousWidth;
    private static int previousHeight;

    public boolean detect(int[] rgb, int width, int height) {
        if (rgb == null)
            return false;
        int[] original = rgb.clone();
        synchronized (RgbMotionDetection.class) {
            // Sizes must match because the loop indexes last with the positions of original.
            boolean sameSize = previous != null && previousWidth == width && previousHeight == height;
            int[] last = previous;
            previous = original;
            previousWidth = width;
            previousHeight = height;
            if (!sameSize)
                return false;
            int changed = 0;
            for (int i = 0; i < original.length; i++) {
                if (Math.abs(brightness(original[i]) - brightness(last[i])) >= PIXEL_THRESHOLD)
                    changed++;
            }
            // Long arithmetic keeps the product from overflowing. A 640x480 frame has 307200
            // pixels, so 3072 changed pixels make it move.
            return changed * 1000L >= (long) original.length * FRAME_THRESHOLD_PER_MILLE;
        }
    }

    private static int brightness(int pixel) {
        // Plain mean of red, green and blue, with alpha left out: 0xFF102030 gives (16 + 32 + 48)
        // / 3 = 32.
        return (((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff)) / 3;
    }
}
