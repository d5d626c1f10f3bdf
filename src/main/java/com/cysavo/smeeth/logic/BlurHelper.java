/*
 * Setters store the input, radius and scale. build() shrinks the input, copies its pixels into an
 * int array, runs stackBlur on that array in place and wraps the result in a new ARGB_8888 bitmap.
 * stackBlur keeps running sums over a sliding window, so the work per pixel does not grow with the
 * radius.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap for locked video frames: the input is scaled down by the scale factor, then
 * stack-blurred with the radius (a Java stack blur, so no RenderScript or context is needed).
 * build() gives a new bitmap (the small blurred one; the ImageView scales it up), or null
 * without input.
 */
public class BlurHelper {

    private Bitmap input;
    /**
     * Default radius; stackBlur leaves the pixels unchanged for values below 1.
     */
    private int radius = 10;
    /**
     * Default 1 keeps the full size; build clamps values below 1 to 1, so a zero or negative scale
     * never divides by zero.
     */
    private int scale = 1;

    private BlurHelper() {
    }

    /**
     * The context is ignored; each call returns a fresh builder with the default radius and scale.
     */
    public static BlurHelper create(Context context) {
        return new BlurHelper();
    }

    public BlurHelper setInput(Bitmap input) {
        this.input = input;
        return this;
    }

    public BlurHelper setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public BlurHelper setScale(int scale) {
        this.scale = scale;
        return this;
    }

    public Bitmap build() {
        // A missing or recycled input yields null instead of throwing when its pixels are read.
        if (input == null || input.isRecycled()) return null;
        int factor = Math.max(1, scale);
        // Example: a 101x50 input with scale 4 gives round(25.25)=25 by round(12.5)=13; the max
        // with 1 keeps a tiny input from producing a zero dimension.
        int width = Math.max(1, Math.round((float) input.getWidth() / factor));
        int height = Math.max(1, Math.round((float) input.getHeight() / factor));
        Bitmap scaled = Bitmap.createScaledBitmap(input, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only the temporary copy is recycled; with scale 1 createScaledBitmap can hand back the
        // input itself, and recycling it would destroy the caller's bitmap.
        if (scaled != input) scaled.recycle();
        stackBlur(pixels, width, height, radius);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Mario Klingemann's stack blur over the ARGB pixels, a horizontal then a vertical pass; each
     * pixel becomes the triangle-weighted mean of its neighbours up to radius away.
     */
    private static void stackBlur(int[] pix, int w, int h, int radius) {
        if (radius < 1) return;
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // Window width; radius 10 gives 21 pixels.
        int div = radius + radius + 1;
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int[] a = new int[wh];
        int rsum, gsum, bsum, asum, x, y, i, p, yp, yi, yw;
        int[] vmin = new int[Math.max(w, h)];
        // divsum is the total of the triangle weights 1..radius+1..1, which equals (radius+1)^2;
        // radius 10 gives 121.
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        // Lookup table turning a weighted channel sum (at most 255*divsum) into its mean,
        // replacing a division per channel per pixel.
        int[] dv = new int[256 * divsum];
        for (i = 0; i < 256 * divsum; i++) {
            dv[i] = i / divsum;
        }
        // Circular buffer holding the channel values of the div pixels currently inside the
        // window.
        int[][] stack = new int[div][4];
        int stackpointer, stackstart, rbs;
        int[] sir;
        int r1 = radius + 1;
        int routsum, goutsum, boutsum, aoutsum, rinsum, ginsum, binsum, ainsum;

        yw = yi = 0;
        for (y = 0; y < h; y++) {
            rinsum = ginsum = binsum = ainsum = routsum = goutsum = boutsum = aoutsum = 0;
            rsum = gsum = bsum = asum = 0;
            // Fills the window for the row start; indices below 0 or past the end repeat the edge
            // pixel. Weights for radius 2 are 1,2,3,2,1.
            for (i = -radius; i <= radius; i++) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                unpack(p, sir);
                rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                asum += sir[3] * rbs;
                // The right half goes into the rising sums, the left half and the centre into the
                // falling sums.
                if (i > 0) {
                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]; ainsum += sir[3];
                } else {
                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]; aoutsum += sir[3];
                }
            }
            stackpointer = radius;
            for (x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                a[yi] = dv[asum];
                // Moving one step right lowers every left-half weight by one, which subtracting
                // the falling sum does; the slot of the leaving pixel is then reused for the
                // entering one.
                rsum -= routsum; gsum -= goutsum; bsum -= boutsum; asum -= aoutsum;
                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];
                routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2]; aoutsum -= sir[3];
                if (y == 0) {
                    // The entering pixel's column, clamped to the last one, is worked out on the
                    // first row and reused for every later row.
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                unpack(pix[yw + vmin[x]], sir);
                rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]; ainsum += sir[3];
                // Adding the rising sum raises every right-half weight by one, including the new
                // pixel at weight 1.
                rsum += rinsum; gsum += ginsum; bsum += binsum; asum += ainsum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer % div];
                // The pixel now at the centre moves from the rising half to the falling half.
                routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]; aoutsum += sir[3];
                rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2]; ainsum -= sir[3];
                yi++;
            }
            yw += w;
        }
        // The vertical pass reads the channel arrays from the horizontal pass and writes the
        // packed result back into pix.
        for (x = 0; x < w; x++) {
            rinsum = ginsum = binsum = ainsum = routsum = goutsum = boutsum = aoutsum = 0;
            rsum = gsum = bsum = asum = 0;
            // Starts radius rows above the top; Math.max(0, yp) repeats the first row for those
            // positions.
            yp = -radius * w;
            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                sir[3] = a[yi];
                rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                asum += a[yi] * rbs;
                if (i > 0) {
                    rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]; ainsum += sir[3];
                } else {
                    routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]; aoutsum += sir[3];
                }
                // Stops advancing once i reaches hm, so an image shorter than the window keeps
                // reading its last row instead of running past the array.
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = radius;
            for (y = 0; y < h; y++) {
                // Repacks in the same channel order unpack reads: alpha in the top byte, then red,
                // green and blue.
                pix[yi] = (dv[asum] << 24) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                rsum -= routsum; gsum -= goutsum; bsum -= boutsum; asum -= aoutsum;
                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];
                routsum -= sir[0]; goutsum -= sir[1]; boutsum -= sir[2]; aoutsum -= sir[3];
                if (x == 0) {
                    // Stores the array offset (row times w) of the entering row, clamped to the
                    // last row.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                sir[3] = a[p];
                rinsum += sir[0]; ginsum += sir[1]; binsum += sir[2]; ainsum += sir[3];
                rsum += rinsum; gsum += ginsum; bsum += binsum; asum += ainsum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];
                routsum += sir[0]; goutsum += sir[1]; boutsum += sir[2]; aoutsum += sir[3];
                rinsum -= sir[0]; ginsum -= sir[1]; binsum -= sir[2]; ainsum -= sir[3];
                yi += w;
            }
        }
    }

    private static void unpack(int pixel, int[] channels) {
        channels[0] = (pixel >> 16) & 0xff;
        channels[1] = (pixel >> 8) & 0xff;
        channels[2] = pixel & 0xff;
        // The unsigned shift keeps alpha in 0..255; a signed shift would make it negative for
        // alpha above 127.
        channels[3] = (pixel >>> 24);
    }
}
