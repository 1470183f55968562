/*
 * Stand-in for ML Kit's FaceDetector (face detection is not served here). It computes from the
 * bitmap: faces are the skin-toned regions of a reduced copy (a simple colour rule, 4-neighbour
 * pixels joined), each at least minFaceSize of the image wide. With contour mode a face gets the
 * ellipse that bounds its region as FACE, and eye, eyebrow and lip contours at fixed proportions
 * inside it; with classification mode each eye's open probability is the share of dark, non-skin
 * pixels in its eye box. process answers with a completed Task of play-services-tasks.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements Closeable {
    /** Longest side of the reduced copy that is searched for skin. */
    private static final int REDUCED = 160;
    /** Eye centres, as fractions of the face box; the eye box is EYE_W x EYE_H of it. */
    private static final float EYE_X = .32f, EYE_Y = .40f, EYE_W = .22f, EYE_H = .10f;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        float scale = Math.min(1f, REDUCED / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != bitmap) small.recycle();
        boolean[] skin = new boolean[w * h];
        for (int i = 0; i < pixels.length; i++) skin[i] = skin(pixels[i]);

        float sx = bitmap.getWidth() / (float) w, sy = bitmap.getHeight() / (float) h;
        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) continue;
            int left = w, top = h, right = -1, bottom = -1, size = 0;
            seen[start] = true;
            stack[size++] = start;
            while (size > 0) {
                int i = stack[--size], x = i % w, y = i / w;
                left = Math.min(left, x); right = Math.max(right, x);
                top = Math.min(top, y); bottom = Math.max(bottom, y);
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) { seen[n] = true; stack[size++] = n; }
                }
            }
            if (right - left + 1 < options.minFaceSize * w) continue;
            RectF box = new RectF(left * sx, top * sy, (right + 1) * sx, (bottom + 1) * sy);
            faces.add(face(box, pixels, skin, w, sx, sy));
        }
        return Tasks.forResult(faces);
    }

    private Face face(RectF box, int[] pixels, boolean[] skin, int w, float sx, float sy) {
        SparseArray<FaceContour> contours = new SparseArray<>();
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            contours.put(FaceContour.FACE, ellipse(box, .5f, .5f, 1f, 1f, 36));
            contours.put(FaceContour.LEFT_EYE, ellipse(box, EYE_X, EYE_Y, EYE_W, EYE_H, 16));
            contours.put(FaceContour.RIGHT_EYE, ellipse(box, 1 - EYE_X, EYE_Y, EYE_W, EYE_H, 16));
            contours.put(FaceContour.LEFT_EYEBROW_TOP, line(box, .20f, .44f, .29f, 5));
            contours.put(FaceContour.LEFT_EYEBROW_BOTTOM, line(box, .20f, .44f, .32f, 5));
            contours.put(FaceContour.RIGHT_EYEBROW_TOP, line(box, .56f, .80f, .29f, 5));
            contours.put(FaceContour.RIGHT_EYEBROW_BOTTOM, line(box, .56f, .80f, .32f, 5));
            contours.put(FaceContour.UPPER_LIP_TOP, line(box, .36f, .64f, .70f, 11));
            contours.put(FaceContour.LOWER_LIP_BOTTOM, line(box, .36f, .64f, .80f, 9));
        }
        Float leftOpen = null, rightOpen = null;
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            leftOpen = open(box, EYE_X, pixels, skin, w, sx, sy);
            rightOpen = open(box, 1 - EYE_X, pixels, skin, w, sx, sy);
        }
        return new Face(contours, leftOpen, rightOpen);
    }

    /** Share of dark, non-skin pixels of the reduced copy inside one eye box. */
    private static float open(RectF box, float cx, int[] pixels, boolean[] skin, int w, float sx, float sy) {
        float x = box.left + cx * box.width(), y = box.top + EYE_Y * box.height();
        int left = Math.round((x - EYE_W / 2 * box.width()) / sx), right = Math.round((x + EYE_W / 2 * box.width()) / sx);
        int top = Math.round((y - EYE_H / 2 * box.height()) / sy), bottom = Math.round((y + EYE_H / 2 * box.height()) / sy);
        int dark = 0, all = 0;
        for (int py = Math.max(0, top); py < Math.min(pixels.length / w, bottom); py++) {
            for (int px = Math.max(0, left); px < Math.min(w, right); px++) {
                int c = pixels[py * w + px];
                all++;
                if (!skin[py * w + px] && .299f * Color.red(c) + .587f * Color.green(c) + .114f * Color.blue(c) < 90f) dark++;
            }
        }
        return all == 0 ? 0f : dark / (float) all;
    }

    /** Points around an ellipse centred at (cx, cy) with size (ew, eh), all fractions of the box. */
    private static FaceContour ellipse(RectF box, float cx, float cy, float ew, float eh, int count) {
        List<PointF> points = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            double a = 2 * Math.PI * k / count;
            points.add(new PointF(box.left + box.width() * (cx + ew / 2 * (float) Math.cos(a)),
                    box.top + box.height() * (cy + eh / 2 * (float) Math.sin(a))));
        }
        return new FaceContour(points);
    }

    private static FaceContour line(RectF box, float from, float to, float y, int count) {
        List<PointF> points = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            points.add(new PointF(box.left + box.width() * (from + (to - from) * k / (count - 1)),
                    box.top + box.height() * y));
        }
        return new FaceContour(points);
    }

    private static boolean skin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && r > g + 15 && r > b + 15;
    }

    @Override
    public void close() {
    }
}
