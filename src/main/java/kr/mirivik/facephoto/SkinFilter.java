/*
 * Precomputes low-resolution maps of a face crop once, then adjusts single pixels on request. The
 * constructor shrinks the crop to at most half size and 512 px on its longer side and builds an
 * edge-preserving smoothed map and a blurred illumination map, each only when asked. apply takes a
 * pixel in crop coordinates, bilinearly samples both maps there, and blends smoothing, high-pass
 * detail, glow, lift and warmth, weighted by the caller's mask. The maps stay fixed after
 * construction, so one filter serves one crop of one bitmap.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/** 경계 보존 평활화, 하이패스 디테일, 얼굴 조명 보정을 결합한 현실형 피부 처리. */
final class SkinFilter {
    /**
     * Edge-preserving smoothed copy of the shrunken crop, or null when smoothing is off, in which
     * case apply uses the input pixel itself.
     */
    private final int[] skin;
    /**
     * Blurred copy used as the illumination estimate for glow and detail, or null when neither is
     * needed.
     */
    private final int[] light;
    private final int width;
    private final int height;
    /**
     * Map pixels per crop pixel, used by sample to turn crop coordinates into map coordinates.
     */
    private final float scaleX;
    private final float scaleY;

    SkinFilter(Bitmap source, Rect crop, boolean needSkin, boolean needLight) {
        // Example: a 1600 x 2000 crop gives mapScale 0.256 and a 410 x 512 map; a 400 x 300 crop
        // is capped at half size, 200 x 150.
        float mapScale = Math.min(.5f, 512f / Math.max(crop.width(), crop.height()));
        width = Math.max(1, Math.round(crop.width() * mapScale));
        height = Math.max(1, Math.round(crop.height() * mapScale));
        scaleX = width / (float) crop.width();
        scaleY = height / (float) crop.height();
        Bitmap mapped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(mapped).drawBitmap(source, crop, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        mapped.getPixels(pixels, 0, width, 0, 0, width, height);
        mapped.recycle();
        skin = needSkin ? bilateral(pixels) : null;
        light = needLight ? gaussian(pixels) : null;
    }

    /**
     * Uses 5 x 5 taps spaced step pixels apart; each tap is weighted by colour closeness to the
     * centre and by distance, so pixels across a strong colour edge barely contribute.
     */
    private int[] bilateral(int[] src) {
        int[] out = new int[src.length];
        // Tap spacing is 0.6 percent of map width, at least 1; a 410 px map gives step 2.
        int step = Math.max(1, Math.round(width * .006f));
        // d is the sum of three channel differences, 0 to 765, hence 766 entries; weight is
        // exp(-d*d/8450), so d = 92 gives about 0.37.
        float[] range = new float[766];
        for (int d = 0; d < range.length; d++) {
            range[d] = (float) Math.exp(-d * d / 8450.0);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int center = src[y * width + x];
                float red = 0f, green = 0f, blue = 0f, sum = 0f;
                for (int oy = -2; oy <= 2; oy++) {
                    int rowOffset = bound(y + oy * step, height) * width;
                    for (int ox = -2; ox <= 2; ox++) {
                        int color = src[rowOffset + bound(x + ox * step, width)];
                        int d = Math.abs(Color.red(color) - Color.red(center)) +
                                Math.abs(Color.green(color) - Color.green(center)) +
                                Math.abs(Color.blue(color) - Color.blue(center));
                        // Spatial falloff: the centre tap weighs 1 and corner taps 1/(8 * 0.24 +
                        // 1), about 0.34; since the centre always contributes 1, sum is never
                        // zero.
                        float weight = range[d] / ((ox * ox + oy * oy) * .24f + 1f);
                        red += Color.red(color) * weight;
                        green += Color.green(color) * weight;
                        blue += Color.blue(color) * weight;
                        sum += weight;
                    }
                }
                out[y * width + x] = Color.rgb(Math.round(red / sum), Math.round(green / sum), Math.round(blue / sum));
            }
        }
        return out;
    }

    /**
     * Separable Gaussian with radius 3.5 percent of map width, at least 2, and sigma 0.45 of the
     * radius; the kernel is normalised to sum 1 so overall brightness is kept.
     */
    private int[] gaussian(int[] src) {
        int radius = Math.max(2, Math.round(width * .035f));
        float sigma = radius * .45f;
        float[] kernel = new float[radius * 2 + 1];
        float sum = 0f;
        for (int i = -radius; i <= radius; i++) {
            float value = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            kernel[i + radius] = value;
            sum += value;
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;
        // Horizontal pass first, then vertical on its output, matching a full square blur apart
        // from rounding.
        return blurAxis(blurAxis(src, kernel, true), kernel, false);
    }

    private int[] blurAxis(int[] src, float[] kernel, boolean horizontal) {
        int[] out = new int[src.length];
        int radius = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float r = 0f, g = 0f, b = 0f;
                for (int i = -radius; i <= radius; i++) {
                    // Taps beyond the border reuse the edge pixel through bound, so the borders
                    // are not darkened.
                    int index = horizontal ? y * width + bound(x + i, width) : bound(y + i, height) * width + x;
                    int color = src[index];
                    float weight = kernel[i + radius];
                    r += Color.red(color) * weight;
                    g += Color.green(color) * weight;
                    b += Color.blue(color) * weight;
                }
                out[y * width + x] = Color.rgb(Math.round(r), Math.round(g), Math.round(b));
            }
        }
        return out;
    }

    private static int bound(int value, int max) { return Math.max(0, Math.min(max - 1, value)); }

    /**
     * Bilinear read of a map at crop pixel (x, y) with pixel centres aligned; example: scale 0.5
     * maps crop x = 3 to 1.25, mixing map columns 1 and 2 by 0.75 and 0.25.
     */
    private int sample(int[] map, int x, int y) {
        float sx = Math.max(0f, (x + .5f) * scaleX - .5f);
        float sy = Math.max(0f, (y + .5f) * scaleY - .5f);
        int x0 = (int) sx, y0 = (int) sy;
        // Right and bottom neighbours are clamped to the map edge; x0 and y0 stay inside because
        // sx and sy stay below width - 0.5 and height - 0.5.
        int x1 = Math.min(x0 + 1, width - 1), y1 = Math.min(y0 + 1, height - 1);
        int a = map[y0 * width + x0], b = map[y0 * width + x1];
        int c = map[y1 * width + x0], d = map[y1 * width + x1];
        float tx = sx - x0, ty = sy - y0;
        return Color.rgb(interpolate(a, b, c, d, 16, tx, ty),
                interpolate(a, b, c, d, 8, tx, ty), interpolate(a, b, c, d, 0, tx, ty));
    }

    /**
     * Blends one 8-bit channel of the four neighbours, chosen by shift 16, 8 or 0, first across x
     * and then across y.
     */
    private static int interpolate(int a, int b, int c, int d, int shift, float tx, float ty) {
        float top = ((a >> shift) & 255) * (1f - tx) + ((b >> shift) & 255) * tx;
        float bottom = ((c >> shift) & 255) * (1f - tx) + ((d >> shift) & 255) * tx;
        return Math.round(top + (bottom - top) * ty);
    }

    /**
     * x and y are crop coordinates and faceMask is the 0 to 1 mask alpha; the result keeps the
     * input alpha.
     */
    int apply(int input, int x, int y, float faceMask, int[] settings) {
        int smooth = skin == null ? input : sample(skin, x, y);
        int illumination = light == null ? input : sample(light, x, y);
        int r = Color.red(input), g = Color.green(input), b = Color.blue(input);
        int colorError = Math.abs(r - Color.red(smooth)) + Math.abs(g - Color.green(smooth))
                + Math.abs(b - Color.blue(smooth));
        // 평활 결과와 색 차이가 큰 경계에서는 평활화 비중을 줄입니다.
        float smoothWeight = settings[0] * .01f * Math.max(0f, 1f - colorError / 150f);
        // For the weight above, settings[0] = 30 with colour error 45 gives 0.3 * 0.7 = 0.21, and
        // an error of 150 or more gives 0; the luminance gate ramps from 0 at luma 30 to 1 at luma
        // 110, so dark pixels stay as they are.
        float luminance = (.299f * r + .587f * g + .114f * b - 30f) / 80f;
        float skinMask = faceMask * Math.max(0f, Math.min(1f, luminance));
        // Warmth adds settings[4] * 0.2 to red and subtracts it from blue; green gets none.
        int red = channel(r, Color.red(smooth), Color.red(illumination), smoothWeight, skinMask, settings, settings[4] * .2f);
        int green = channel(g, Color.green(smooth), Color.green(illumination), smoothWeight, skinMask, settings, 0f);
        int blue = channel(b, Color.blue(smooth), Color.blue(illumination), smoothWeight, skinMask, settings, -settings[4] * .2f);
        return Color.argb(Color.alpha(input), red, green, blue);
    }

    /**
     * Works in float on one channel: smooth blend, high-pass detail against the light map, glow,
     * lift and warmth, a soft ceiling, then a mix back toward origin by the mask.
     */
    private static int channel(int origin, int smooth, int light, float smoothWeight, float skinMask, int[] settings, float warm) {
        float skinBase = origin + (smooth - origin) * smoothWeight;
        // skinBase minus the blurred light map is the fine detail; each unit of settings[3] adds
        // back 1.4 percent of it.
        float pores = (skinBase - light) * settings[3] * .014f;                 // 디테일유지 하이패스
        // Glow grows with the blurred brightness and with the headroom left below 255, and ramps
        // in only between skinBase 60 and 120.
        float glow = settings[1] * .005f * light * (1f - skinBase / 255f)
                * Math.max(0f, Math.min(1f, (skinBase - 60f) / 60f));           // 어두운 영역에는 적용하지 않음
        // Glow is capped at 46, and lift adds settings[2] * 0.8 to every channel.
        float result = skinBase + pores + Math.min(glow, 46f) + settings[2] * .8f + warm;
        // Soft ceiling: anything over 210 keeps 45 percent of the excess, so 250 becomes 228
        // instead of clipping.
        if (result > 210f) result = 210f + (result - 210f) * .45f;
        // A skin mask of 0 returns origin unchanged and 1 the full result, clamped to 0..255.
        return Math.max(0, Math.min(255, Math.round(origin + (result - origin) * skinMask)));
    }
}
