/*
 * Detects a single face with ML Kit, then edits a portrait in place. openEyes copies an open eye
 * from a second photo over each closed eye, retouch applies masked skin processing to the face
 * only, and retouchGlobal shifts brightness and warmth over the whole image. scan must run first:
 * its Scan keeps the face and the size of the bitmap it was detected on, so every later step
 * rescales contour coordinates to the resolution it works at. A donor is usually decoded as a
 * small eye crop by Donor.decodeEyes, whose offsets let openEyes map donor eye corners into that
 * crop.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 얼굴 윤곽과 서로 다른 두 사진의 기하학적 분석을 결합한 자연형 보정 엔진. */
final class PortraitEngine implements AutoCloseable {
    /**
     * Contour ids indexed by the eye number 0 or 1 used by openness, openDonor, corners and
     * eyeRegion, so index 0 pairs the left-eye contour with the left-eye open probability.
     */
    static final int[] EYES = {FaceContour.LEFT_EYE, FaceContour.RIGHT_EYE};

    /**
     * Counts faces only, without contours or classification; faces down to 0.035 relative to the
     * image still count, so small background faces make a photo count as a group shot.
     */
    private final FaceDetector counter = FaceDetection.getClient(
            new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setMinFaceSize(0.035f)
                    .build());
    /**
     * Second, heavier pass that yields contours, landmarks and eye-open probabilities; scan runs
     * it only after the counter found exactly one face.
     */
    private final FaceDetector contours = FaceDetection.getClient(new FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build());

    // 피부 부드럼기 / 광채 / 볼륨 / 디테일유지 / 쿨웜
    static int[] portraitSettings() { return new int[]{30, 10, 6, 0, 3}; }

    /**
     * Result of one detection: face is non-null only when exactly one face with a usable outline
     * was found, and w and h keep the scanned bitmap's size so callers can scale its coordinates
     * to other resolutions.
     */
    static final class Scan {
        final int count;
        final Face face;
        final int w;
        final int h;

        Scan(int count, Face face, Bitmap bitmap) {
            this.count = count;
            this.face = face;
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }

        boolean valid() { return face != null; }

        /**
         * count is checked before valid() so that a group photo and an empty photo are reported as
         * such, even though face is null in both cases.
         */
        String label() {
            if (count > 1) return "단체사진 · 건너뜀";
            if (count == 0) return "얼굴 미검출 · 건너뜀";
            return valid() ? "얼굴 1명" : "윤곽 미확인 · 건너뜀";
        }
    }

    /**
     * Both awaits block the calling thread for up to 60 seconds each and throw if detection fails
     * or times out, so this cannot run on the main thread.
     */
    Scan scan(Bitmap bitmap) throws Exception {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        int count = Tasks.await(counter.process(image), 60, TimeUnit.SECONDS).size();
        Face face = null;
        if (count == 1) {
            List<Face> faces = Tasks.await(contours.process(image), 60, TimeUnit.SECONDS);
            // The contour detector may disagree with the counter; the face is kept only if it also
            // finds one face whose FACE outline has at least 10 points, enough for retouch to
            // build a closed path.
            if (faces.size() == 1 && points(faces.get(0), FaceContour.FACE).size() >= 10) {
                face = faces.get(0);
            }
        }
        return new Scan(count, face, bitmap);
    }

    /**
     * Returns an empty list instead of null when the contour is absent, so callers can test size()
     * directly.
     */
    static List<PointF> points(Face face, int type) {
        FaceContour contour = face.getContour(type);
        return contour == null ? Collections.emptyList() : contour.getPoints();
    }

    /**
     * Builds a closed polygon in the coordinates of the scanned bitmap; with no points it yields
     * an empty path, which draws nothing.
     */
    static Path path(Face face, int contour) {
        Path path = new Path();
        boolean first = true;
        for (PointF p : points(face, contour)) {
            if (first) {
                path.moveTo(p.x, p.y);
                first = false;
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * Eye 0 reads the left probability and any other value reads the right; the result is null
     * when the detector did not compute it.
     */
    static Float openness(Face face, int eye) {
        return eye == 0 ? face.getLeftEyeOpenProbability() : face.getRightEyeOpenProbability();
    }

    /**
     * A donor qualifies only if both eyes are at least 0.75 open and each eye contour has the 5
     * points corners needs; an unknown probability disqualifies it.
     */
    static boolean openDonor(Scan scan) {
        if (!scan.valid()) return false;
        for (int eye = 0; eye < 2; eye++) {
            Float open = openness(scan.face, eye);
            if (open == null || open < 0.75f || points(scan.face, EYES[eye]).size() < 5) return false;
        }
        return true;
    }

    /**
     * True when either eye is 0.40 open or less, the same threshold openEyes uses to pick eyes to
     * replace; eyes with no probability are not counted as closed.
     */
    static boolean hasClosedEye(Scan scan) {
        if (!scan.valid()) return false;
        for (int eye = 0; eye < 2; eye++) {
            Float open = openness(scan.face, eye);
            if (open != null && open <= 0.40f) return true;
        }
        return false;
    }

    /**
     * Returns how many eyes were replaced, or 0 when the donor is missing, not fully open, or more
     * than 20 degrees of yaw away from the target; target is drawn on in place, so it must be
     * mutable.
     */
    static int openEyes(Bitmap target, Scan targetScan, Donor donor) {
        if (donor == null || !targetScan.valid() || !openDonor(donor.scan)) return 0;
        if (Math.abs(targetScan.face.getHeadEulerAngleY() - donor.scan.face.getHeadEulerAngleY()) > 20f) return 0;

        Canvas canvas = new Canvas(target);
        int repaired = 0;
        for (int eye = 0; eye < 2; eye++) {
            Float targetOpen = openness(targetScan.face, eye);
            if (targetOpen == null || targetOpen > 0.40f) continue;
            // Each eye is reduced to its two horizontal corners, scaled from the scanned size to
            // the donor's full decoded frame and to the target bitmap respectively.
            float[] source = corners(donor.scan, donor.frameWidth, donor.frameHeight, eye);
            float[] dest = corners(targetScan, target.getWidth(), target.getHeight(), eye);
            if (source == null || dest == null) continue;
            // donor.photo holds only the crop that starts at (left, top) of that frame, so the
            // corners are shifted into crop pixels; for a whole-photo donor both offsets are 0.
            source[0] -= donor.left;
            source[2] -= donor.left;
            source[1] -= donor.top;
            source[3] -= donor.top;
            Matrix matrix = new Matrix();
            // With two point pairs this fits a translate, rotate and uniform scale that carries
            // the donor eye corners onto the target eye corners; if it cannot be solved, that eye
            // is skipped.
            if (!matrix.setPolyToPoly(source, 0, dest, 0, 2)) continue;

            float sourceWidth = (float) Math.hypot(source[2] - source[0], source[3] - source[1]);
            if (sourceWidth < 5f) continue;
            float cx = (source[0] + source[2]) / 2f;
            float cy = (source[1] + source[3]) / 2f;
            // Example: donor corners 50 px apart give side 40, so an 80 x 80 patch with r = 40
            // centred on the eye midpoint; eyeRegion uses the same 0.8 factor plus 2 px so the
            // crop covers this square.
            int side = (int) Math.ceil(sourceWidth * .80f);
            Bitmap patch = Bitmap.createBitmap(side * 2, side * 2, Bitmap.Config.ARGB_8888);
            Canvas p = new Canvas(patch);
            float r = side;
            // Offsets the donor crop so that the eye midpoint (cx, cy) lands at the patch centre
            // (r, r); patch areas outside the crop stay transparent.
            p.drawBitmap(donor.photo, null,
                    new RectF(r - cx, r - cy, r - cx + donor.photo.getWidth(),
                            r - cy + donor.photo.getHeight()), null);

            // 눈 주변만 남기고 가장자리로 갈수록 투명해지는 타원형 마스크.
            Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Opaque out to 65 percent of the radius and then fading to transparent at r, so only
            // the outer ring is blended.
            mask.setShader(new RadialGradient(r, r, r, new int[]{Color.WHITE, Color.WHITE, 0x00FFFFFF},
                    new float[]{0f, 0.65f, 1f}, Shader.TileMode.CLAMP));
            Matrix shaderMatrix = new Matrix();
            // Squashes the circle to 0.48 of its height and turns it to the angle of the donor
            // corner line, giving an ellipse that lies along the eye.
            shaderMatrix.setScale(1f, .48f, r, r);
            shaderMatrix.postRotate((float) Math.toDegrees(Math.atan2(source[3] - source[1], source[2] - source[0])), r, r);
            mask.getShader().setLocalMatrix(shaderMatrix);
            // DST_IN keeps the patch pixels and multiplies their alpha by the mask, so the
            // drawRect adds no colour of its own.
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            p.drawRect(0, 0, patch.getWidth(), patch.getHeight(), mask);

            canvas.save();
            // The patch rectangle is placed in donor-crop coordinates around (cx, cy), and the
            // concatenated matrix moves, turns and scales it onto the target eye, with bitmap
            // filtering for the resampling.
            canvas.concat(matrix);
            canvas.drawBitmap(patch, null, new RectF(cx - r, cy - r, cx + r, cy + r),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
            patch.recycle();
            repaired++;
        }
        return repaired;
    }

    /**
     * Takes the leftmost and rightmost contour points as the eye corners and scales them from the
     * scanned size to the projected size, or returns null with fewer than 5 points; example:
     * scanned 1000 wide and projected to 4000 gives sx = 4, so x = 120 becomes 480.
     */
    private static float[] corners(Scan scan, int projectedWidth, int projectedHeight, int eye) {
        List<PointF> points = points(scan.face, EYES[eye]);
        if (points.size() < 5) return null;
        PointF left = points.get(0);
        PointF right = left;
        for (PointF p : points) {
            if (p.x < left.x) left = p;
            if (p.x > right.x) right = p;
        }
        float sx = projectedWidth / (float) scan.w;
        float sy = projectedHeight / (float) scan.h;
        return new float[]{left.x * sx, left.y * sy, right.x * sx, right.y * sy};
    }

    /**
     * Applies SkinFilter only inside the face outline, leaving eyes, brows and mouth untouched;
     * the contour is scaled from the scanned size to this bitmap, and nothing happens without a
     * valid face.
     */
    static void retouch(Bitmap bitmap, Scan scan, int[] settings) {
        if (!scan.valid()) return;
        float scaleX = bitmap.getWidth() / (float) scan.w;
        float scaleY = bitmap.getHeight() / (float) scan.h;
        Path facePath = path(scan.face, FaceContour.FACE);
        RectF bounds = new RectF();
        facePath.computeBounds(bounds, true);
        // Face bounds in bitmap pixels, clamped to the bitmap; a crop under 2 px on either side is
        // skipped.
        int left = Math.max(0, (int) (bounds.left * scaleX));
        int top = Math.max(0, (int) (bounds.top * scaleY));
        int width = Math.min(bitmap.getWidth() - left, (int) Math.ceil(bounds.right * scaleX) - left);
        int height = Math.min(bitmap.getHeight() - top, (int) Math.ceil(bounds.bottom * scaleY) - top);
        if (width < 2 || height < 2) return;

        // The mask is at most 640 px on its longer side; example: a 1600 x 2000 face crop gives
        // mapScale 0.32 and a 512 x 640 mask.
        float mapScale = Math.min(1f, 640f / Math.max(width, height));
        int mapWidth = Math.max(2, Math.round(width * mapScale));
        int mapHeight = Math.max(2, Math.round(height * mapScale));
        Bitmap mask = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        // Read from the bottom up: contour points are scaled to bitmap pixels, shifted by the crop
        // origin, then shrunk to mask size, so the paths can be drawn in scan coordinates.
        canvas.scale(mapWidth / (float) width, mapHeight / (float) height);
        canvas.translate(-left, -top);
        canvas.scale(scaleX, scaleY);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.WHITE);
        // INNER blur feathers the outline inward, so the mask fades to zero at the face edge
        // without spreading outside it.
        fill.setMaskFilter(new BlurMaskFilter(Math.max(1f, bounds.width() * .018f), BlurMaskFilter.Blur.INNER));
        canvas.drawPath(facePath, fill);

        // CLEAR erases mask alpha; the blurred stroke widens each eye and brow cutout beyond its
        // contour and softens the border between processed and untouched skin.
        fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        fill.setMaskFilter(new BlurMaskFilter(Math.max(1f, bounds.width() * .009f), BlurMaskFilter.Blur.NORMAL));
        for (int contour : new int[]{FaceContour.LEFT_EYE, FaceContour.RIGHT_EYE, FaceContour.LEFT_EYEBROW_TOP,
                FaceContour.RIGHT_EYEBROW_TOP, FaceContour.LEFT_EYEBROW_BOTTOM, FaceContour.RIGHT_EYEBROW_BOTTOM}) {
            fill.setStyle(Paint.Style.FILL_AND_STROKE);
            fill.setStrokeWidth(Math.max(1f, bounds.width() * .023f));
            canvas.drawPath(path(scan.face, contour), fill);
        }
        // The mouth polygon runs along the upper lip's top edge, then back along the lower lip's
        // bottom edge in reverse, enclosing both lips; it is skipped if either contour is missing.
        List<PointF> upper = points(scan.face, FaceContour.UPPER_LIP_TOP);
        List<PointF> lower = points(scan.face, FaceContour.LOWER_LIP_BOTTOM);
        if (!upper.isEmpty() && !lower.isEmpty()) {
            Path mouth = new Path();
            mouth.moveTo(upper.get(0).x, upper.get(0).y);
            for (PointF p : upper) mouth.lineTo(p.x, p.y);
            for (int i = lower.size() - 1; i >= 0; i--) mouth.lineTo(lower.get(i).x, lower.get(i).y);
            mouth.close();
            fill.setStyle(Paint.Style.FILL);
            canvas.drawPath(mouth, fill);
        }

        int[] mapPixels = new int[mapWidth * mapHeight];
        mask.getPixels(mapPixels, 0, mapWidth, 0, 0, mapWidth, mapHeight);
        mask.recycle();

        // The smoothing map is built only when smoothing is on, and the blurred light map only
        // when glow or detail uses it, since each is a full pass over the map.
        SkinFilter filter = new SkinFilter(bitmap, new Rect(left, top, left + width, top + height),
                settings[0] > 0, settings[1] > 0 || settings[3] > 0);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            int py = top + y;
            bitmap.getPixels(row, 0, width, left, py, width, 1);
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour lookup of the mask for this crop pixel; pixels with alpha 0,
                // such as the cutouts and everything outside the face, keep their value.
                int maskX = x * mapWidth / width;
                int maskY = y * mapHeight / height;
                float alpha = (mapPixels[maskY * mapWidth + maskX] >>> 24) / 255f;
                if (alpha <= 0f) continue;
                row[x] = filter.apply(row[x], x, y, alpha, settings);
            }
            bitmap.setPixels(row, 0, width, left, py, width, 1);
        }
    }

    /**
     * Every channel gains settings[2] * 0.6 plus a glow term that grows as the pixel gets darker,
     * and settings[4] * 0.1 is added to red and taken from blue; alpha is kept.
     */
    static void retouchGlobal(Bitmap bitmap, int[] settings) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        float lift = settings[2] * .60f;              // 볼륨
        float glow = settings[1] * .0022f;            // 광채
        float warm = settings[4] * .10f;              // 쿨웜
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                float luma = .299f * r + .587f * g + .114f * b;
                // Example with the defaults {30, 10, 6, 0, 3}: lift 3.6, glow 0.022, warm 0.3, so
                // a black pixel gets red 0 + 3.6 + 5.61 + 0.3 = 9.51, rounded to 10, and a white
                // pixel stays at the 255 clamp.
                float amount = (255f - luma) * glow;
                row[x] = Color.argb(Color.alpha(c),
                        clampChannel(r + lift + amount + warm),
                        clampChannel(g + lift + amount),
                        clampChannel(b + lift + amount - warm));
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    private static int clampChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Closes both detectors the engine created; the static helpers do not use them.
     */
    @Override
    public void close() {
        counter.close();
        contours.close();
    }

    /**
     * Donor photo plus the geometry needed to map its scan onto it: photo may be only a crop,
     * frameWidth and frameHeight are the size of the whole decoded frame, and left and top are the
     * crop's origin inside that frame.
     */
    static final class Donor {
        final Bitmap photo;
        final Scan scan;
        final int frameWidth;
        final int frameHeight;
        final int left;
        final int top;

        /**
         * Whole-photo donor: the frame is the photo itself and both offsets are 0.
         */
        Donor(Bitmap photo, Scan scan) {
            this(photo, scan, photo.getWidth(), photo.getHeight(), 0, 0);
        }

        private Donor(Bitmap photo, Scan scan, int frameWidth, int frameHeight, int left, int top) {
            this.photo = photo;
            this.scan = scan;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.left = left;
            this.top = top;
        }

        // 전체 원본 대신 두 눈을 감싸는 작은 영역만 디코딩합니다.
        static Donor decodeEyes(ImageDecoder.Source source, Scan scan) throws IOException {
            Rect crop = new Rect();
            Rect target = new Rect();
            // The header callback runs before pixels are decoded, so it can choose size and crop
            // from the image's real dimensions; target and crop are filled here and read after
            // decoding returns.
            Bitmap photo = ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                int sourceWidth = info.getSize().getWidth();
                int sourceHeight = info.getSize().getHeight();
                Rect region = eyeRegion(scan, sourceWidth, sourceHeight);
                // 고배율 사진이라도 눈 크롭 메모리 요구를 제한합니다.
                float scale = Math.min(1f, 2048f / Math.max(region.width(), region.height()));
                // Example: a 4096 px eye region gives scale 0.5, so an 8000 x 6000 photo is
                // decoded at 4000 x 3000.
                target.set(0, 0, Math.max(1, Math.round(sourceWidth * scale)), Math.max(1, Math.round(sourceHeight * scale)));
                // ImageDecoder applies the crop in target-size coordinates, so the eye region is
                // computed again for the scaled frame.
                crop.set(eyeRegion(scan, target.width(), target.height()));
                decoder.setTargetSize(target.width(), target.height());
                decoder.setCrop(crop);
                // Software allocation keeps the pixels in memory so they can be drawn into the
                // software Canvas that builds the eye patch, and the colour space is fixed to
                // sRGB.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            });
            return new Donor(photo, scan, target.width(), target.height(), crop.left, crop.top);
        }

        /**
         * One square per eye around the midpoint of its corners, merged and clipped to the frame;
         * corners is used without a null check, so each eye contour needs at least 5 points, as
         * openDonor checks.
         */
        private static Rect eyeRegion(Scan scan, int frameWidth, int frameHeight) {
            Rect region = new Rect();
            for (int eye = 0; eye < 2; eye++) {
                float[] c = corners(scan, frameWidth, frameHeight, eye);
                // Example: corners 50 px apart give margin 42, two pixels more than the 40 px
                // half-side of the patch openEyes cuts, so rounding does not clip it.
                int margin = (int) Math.ceil(Math.hypot(c[2] - c[0], c[3] - c[1]) * .80f) + 2;
                int cx = (int) Math.floor((c[0] + c[2]) * .5f);
                int cy = (int) Math.floor((c[1] + c[3]) * .5f);
                region.union(cx - margin, cy - margin, (int) Math.ceil((c[0] + c[2]) * .5f) + margin,
                        (int) Math.ceil((c[1] + c[3]) * .5f) + margin);
            }
            // intersect clips the region to the frame and returns false when it lies wholly
            // outside, which is reported by throwing.
            if (!region.intersect(0, 0, frameWidth, frameHeight)) {
                throw new IllegalArgumentException("눈 영역을 확인할 수 없습니다.");
            }
            return region;
        }
    }
}
