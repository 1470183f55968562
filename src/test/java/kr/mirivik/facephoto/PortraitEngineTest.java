/*
 * Exercises PortraitEngine on synthetic face photos from Fixtures under Robolectric. Each test
 * scans a photo with a fresh engine, retouches or edits a mutable copy, and compares that copy
 * with the untouched original, either at fixed points or by averages over a cheek window. Retouch
 * settings are five ints in the order smoothing, glow, lift, detail, warmth, as the slider test
 * labels them. Eye opening pairs a target scan with a donor photo and the donor's own scan.
 */
package kr.mirivik.facephoto;

import static kr.mirivik.facephoto.Fixtures.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PortraitEngineTest {
    /** Face box of Fixtures.face: (60, 40) to (240, 320). */
    private static final int[][] EYES = {{118, 152}, {182, 152}}, BROWS = {{118, 121}, {182, 121}},
            LIPS = {{150, 250}}, OUTSIDE = {{5, 5}, {62, 42}, {238, 318}, {295, 355}};

    private static PortraitEngine.Scan scan(Bitmap photo) throws Exception {
        // The engine is closed as soon as the scan returns, so every test relies on a Scan staying
        // usable after its engine is closed.
        try (PortraitEngine engine = new PortraitEngine()) {
            return offMainThread(() -> engine.scan(photo));
        }
    }

    /**
     * A mutable ARGB_8888 copy lets retouch write pixels while the original stays intact for
     * comparison.
     */
    private static Bitmap copy(Bitmap b) { return b.copy(Bitmap.Config.ARGB_8888, true); }

    private static void same(Bitmap a, Bitmap b, int[][] points) {
        // Exact equality: any change at a listed point, even by one level, fails the test.
        for (int[] p : points) assertEquals(a.getPixel(p[0], p[1]), b.getPixel(p[0], p[1]));
    }

    /** Skin with grain, so smoothing and detail have something to work on. */
    private static Bitmap grainyFace() {
        Bitmap b = face(true);
        Random random = new Random(7);
        // Seed 7 gives the same grain on every run; d spans -12 to 12, so green varies from 160 to
        // 184 but red only from 218 to 230, since d / 2 halves it. The patch covers x 110 to 189
        // and y 170 to 229, which contains the cheek window.
        for (int y = 170; y < 230; y++)
            for (int x = 110; x < 190; x++) {
                int d = random.nextInt(25) - 12;
                b.setPixel(x, y, Color.rgb(224 + d / 2, 172 + d, 138 + d));
            }
        return b;
    }

    private static float[] cheek(Bitmap b) {
        float[] sum = new float[4];
        int n = 0;
        for (int y = 180; y < 220; y++)
            for (int x = 120; x < 180; x++, n++) {
                int c = b.getPixel(x, y);
                sum[0] += Color.red(c); sum[1] += Color.green(c); sum[2] += Color.blue(c);
            }
        for (int y = 180; y < 220; y++)
            for (int x = 120; x < 180; x++) sum[3] += Math.abs(Color.green(b.getPixel(x, y)) - sum[1] / n);
        for (int i = 0; i < 4; i++) sum[i] /= n;
        return sum;   // mean red, green, blue and the mean deviation of green
    }

    private static float[] retouched(Bitmap photo, PortraitEngine.Scan scan, int... settings) {
        Bitmap b = copy(photo);
        PortraitEngine.retouch(b, scan, settings);
        return cheek(b);
    }

    @Test public void retouchChangesTheSkinAndLeavesEyesBrowsLipsAndBackground() throws Exception {
        Bitmap photo = face(true);
        PortraitEngine.Scan scan = scan(photo);
        assertEquals("얼굴 1명", scan.label());
        Bitmap b = copy(photo);
        PortraitEngine.retouch(b, scan, PortraitEngine.portraitSettings());
        assertNotEquals(photo.getPixel(150, 200), b.getPixel(150, 200));
        for (int[][] kept : new int[][][] {EYES, LIPS, OUTSIDE}) same(photo, b, kept);
        // The brow lines are cut out by a blurred stroke: what is left of the mask there moves them by 1 at most.
        for (int[] p : BROWS) assertTrue(distance(photo.getPixel(p[0], p[1]), b.getPixel(p[0], p[1])) <= 1);
    }

    @Test public void eachSliderMovesTheSkinItsWay() throws Exception {
        Bitmap photo = grainyFace();
        PortraitEngine.Scan scan = scan(photo);
        float[] none = retouched(photo, scan, 0, 0, 0, 0, 0);
        // Full smoothing must cut the green deviation below 70% of the untouched value; glow and
        // lift must raise mean green, negative lift must lower it, and detail must raise the
        // deviation.
        assertTrue(retouched(photo, scan, 100, 0, 0, 0, 0)[3] < none[3] * .7f);       // smoothing
        assertTrue(retouched(photo, scan, 0, 100, 0, 0, 0)[1] > none[1] + 3);         // glow
        assertTrue(retouched(photo, scan, 0, 0, 35, 0, 0)[1] > none[1] + 10);         // lift
        assertTrue(retouched(photo, scan, 0, 0, -35, 0, 0)[1] < none[1] - 10);
        assertTrue(retouched(photo, scan, 0, 0, 0, 70, 0)[3] > none[3]);              // detail
        float[] warm = retouched(photo, scan, 0, 0, 0, 0, 100);
        // Warmth must raise red and lower blue by more than 5 each, while green moves by less than
        // 1.
        assertTrue(warm[0] > none[0] + 5 && warm[2] < none[2] - 5 && Math.abs(warm[1] - none[1]) < 1);
    }

    @Test public void globalRetouchLiftsGlowsAndWarmsEveryPixel() {
        Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.BLACK);
        b.setPixel(1, 0, Color.WHITE);
        PortraitEngine.retouchGlobal(b, PortraitEngine.portraitSettings());
        // Portrait settings turn black into (10, 9, 9) and leave white at white, so the global
        // pass lifts the dark end without moving the top.
        assertEquals(Color.rgb(10, 9, 9), b.getPixel(0, 0));
        assertEquals(Color.WHITE, b.getPixel(1, 0));
        b.setPixel(0, 0, Color.rgb(128, 128, 128));
        PortraitEngine.retouchGlobal(b, new int[] {0, 0, -10, 0, -50});
        // Lift -10 with warmth -50 takes mid-gray 128 to (117, 122, 127): every channel darkens,
        // red falls the most (by 11) and blue the least (by 1).
        assertEquals(Color.rgb(117, 122, 127), b.getPixel(0, 0));
    }

    @Test public void scanCountsGroupsAndEmptyPhotos() throws Exception {
        PortraitEngine.Scan group = scan(group()), none = scan(plain(200, 100));
        // A scan is expected to be invalid with two faces as well as with none, while count still
        // reports both faces.
        assertFalse(group.valid() || none.valid());
        assertEquals(2, group.count);
        assertEquals("얼굴 미검출 · 건너뜀", none.label());
    }

    private static float luma(Bitmap b, int[] p) {
        int c = b.getPixel(p[0], p[1]);
        return .299f * Color.red(c) + .587f * Color.green(c) + .114f * Color.blue(c);
    }

    @Test public void opensClosedEyesFromAWholeDonorAndFromAnEyeCrop() throws Exception {
        Bitmap target = face(false), open = face(true);
        PortraitEngine.Scan targetScan = scan(target), donorScan = scan(open);
        assertTrue(PortraitEngine.hasClosedEye(targetScan));
        assertTrue(PortraitEngine.openDonor(donorScan));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "donor.png");
        Files.write(file.toPath(), png(open));
        // Two donors: the whole open-eyed photo, and one decoded from its PNG file by decodeEyes,
        // which the last check expects to be a crop narrower than half the photo width plus 80.
        PortraitEngine.Donor[] donors = {new PortraitEngine.Donor(open, donorScan),
                PortraitEngine.Donor.decodeEyes(ImageDecoder.createSource(file), donorScan)};
        for (PortraitEngine.Donor donor : donors) {
            Bitmap b = copy(target);
            assertEquals(2, PortraitEngine.openEyes(b, targetScan, donor));
            // Opening must lower luma at each eye point by more than 80, while the lips and
            // outside points stay exact.
            for (int[] eye : EYES) assertTrue(luma(b, eye) < luma(target, eye) - 80);
            same(target, b, OUTSIDE);
            same(target, b, LIPS);
        }
        assertTrue(donors[1].photo.getWidth() < open.getWidth() / 2 + 80);
    }

    @Test public void leavesTheTargetWithoutAnOpenDonorOrAClosedEye() throws Exception {
        Bitmap closed = face(false), open = face(true);
        PortraitEngine.Scan closedScan = scan(closed), openScan = scan(open);
        assertFalse(PortraitEngine.openDonor(closedScan));
        assertFalse(PortraitEngine.hasClosedEye(openScan));
        Bitmap b = copy(closed);
        // openEyes is expected to return 0 and leave the bitmap identical for a closed-eyed donor,
        // for a null donor, and for a target whose eyes are already open.
        assertEquals(0, PortraitEngine.openEyes(b, closedScan, new PortraitEngine.Donor(closed, closedScan)));
        assertEquals(0, PortraitEngine.openEyes(b, closedScan, null));
        assertTrue(b.sameAs(closed));
        Bitmap o = copy(open);
        assertEquals(0, PortraitEngine.openEyes(o, openScan, new PortraitEngine.Donor(open, openScan)));
        assertTrue(o.sameAs(open));
    }
}
