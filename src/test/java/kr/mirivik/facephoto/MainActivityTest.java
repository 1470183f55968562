/*
 * Drives MainActivity through Robolectric, covering the album list, the day-grouped photo grid and
 * its selection, the editor opened from the launcher, the document picker, share, edit and view
 * intents, the retouch preview, per-photo adjustments, navigation and zoom gestures, and saving to
 * the media store. Each test boots the Device, adds photos through Fixtures, and starts the
 * activity with an intent. It then waits with until for text to appear in the decor view, because
 * loading and rendering finish on the app's own threads. Most tests grant photo access first; the
 * picker test does not.
 */
package kr.mirivik.facephoto;

import static kr.mirivik.facephoto.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kr.mirivik.facephoto.device.Device;
import kr.mirivik.facephoto.device.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * DAY is one day in milliseconds. T0 is the base capture time in epoch milliseconds, and
     * photos are spread from it by whole days or hours.
     */
    private static final long DAY = 86_400_000L, T0 = 1_700_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; later helpers read the current screen through it.
     */
    private ActivityController<MainActivity> controller;

    @Before public void device() throws Exception { Device.boot(); }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
    }

    private MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so its first load has already
        // begun.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private Intent launcher() { return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); }

    private Intent send(Uri... uris) {
        // Several URIs in one EXTRA_STREAM list, as a multi-photo share would send them.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private View screen() { return controller.get().getWindow().getDecorView(); }

    private CompareView preview() { return views(screen(), CompareView.class).get(0); }

    private void shows(String prefix) { until(prefix, () -> text(screen(), prefix) != null); }

    /**
     * Waits for the all-photos label, which appears only once the album list has loaded.
     */
    private GridView albums() {
        shows("전체 사진");
        return views(screen(), GridView.class).get(0);
    }

    private void openAlbum(int position) {
        GridView grid = albums();
        // The position doubles as the item id. The wait then expects the header of a three-photo
        // album, as every test that calls this sets up.
        grid.performItemClick(grid.getChildAt(position), position, position);
        shows("3장 · 누르면");
    }

    /** The photo grid as shown: "H" for a day header, else the photo's URI. */
    private List<Object> grid() {
        RecyclerView rv = views(screen(), RecyclerView.class).get(0);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            // Day headers are not FrameLayouts. Photo cells are, and their first child is tagged
            // with the photo's URI.
            shown.add(v instanceof FrameLayout ? ((FrameLayout) v).getChildAt(0).getTag() : "H");
        }
        return shown;
    }

    private View cell(Uri uri) {
        RecyclerView rv = views(screen(), RecyclerView.class).get(0);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (rv.getChildAt(i) instanceof FrameLayout && uri.equals(((FrameLayout) rv.getChildAt(i)).getChildAt(0).getTag()))
                return rv.getChildAt(i);
        // Only laid-out children are searched, so a cell scrolled out of view counts as missing.
        throw new AssertionError("no cell for " + uri);
    }

    private AlertDialog dialog(String title) {
        // Matches the latest dialog by its exact title, so an older dialog still on record does
        // not satisfy the wait.
        until(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void startShowsAlbumsNewestFirstWithCountsAndCovers() throws Exception {
        grant();
        add("a.png", "Home", T0, face(true));
        add("b.png", "Trip", T0 + DAY, plain(80, 60));
        Uri newest = add("c.png", "Trip", T0 + 2 * DAY, group());
        start(launcher());
        GridView grid = albums();
        // Waits until every cover has a drawable and all three albums are laid out, because covers
        // load after the labels.
        until("covers", () -> {
            for (ImageView art : views(grid, ImageView.class)) if (art.getDrawable() == null) return false;
            return grid.getChildCount() == 3;
        });
        List<String> shown = new ArrayList<>();
        for (TextView t : views(grid, TextView.class)) shown.add(t.getText().toString());
        // All photos comes first, then albums newest first: Trip's newest photo is T0 + 2 days,
        // Home's is T0, and each label carries its count.
        assertEquals(Arrays.asList("전체 사진  3", "Trip  2", "Home  1"), shown);
        // Trip's cover is its newest photo, c, not b.
        assertEquals(newest, ((LinearLayout) grid.getChildAt(1)).getChildAt(0).getTag());
        assertEquals("앨범", text(screen(), "앨범").getText().toString());
    }

    @Test public void emptyMediaStoreSaysSo() {
        grant();
        start(launcher());
        shows("앨범 · 사진이 없거나 접근 권한이 없습니다");
    }

    @Test public void refusedPhotoPermissionOpensPickerWhoseResultLoads() throws Exception {
        Uri a = add("a.png", "A", T0, face(true)), b = add("b.png", "A", T0, plain(80, 60));
        MainActivity activity = start(launcher());
        // With no permission granted, the activity requests it with request code 7.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Denial shows a toast and falls back to ACTION_OPEN_DOCUMENT for several images.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("사진 접근을 허용하면"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The picker result carries both photos in ClipData, with the first also set as data. The
        // editor has to load both, as the two filmstrip tiles show.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent().setData(a);
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
        shows("1 / 2   a.png");
        assertEquals(2, views(screen(), Filmstrip.class).get(0).tiles.getChildCount());
    }

    @Test public void photoGridSelectsAndBatchLoadsTheSelection() throws Exception {
        grant();
        Uri a = add("a.png", "Trip", T0, face(true));
        Uri b = add("b.png", "Trip", T0 + DAY, face(true));
        Uri c = add("c.png", "Trip", T0 + DAY + 3_600_000L, plain(80, 60));
        start(launcher());
        openAlbum(1);
        until("grid", () -> grid().size() == 5);
        // Newest first, grouped by day: c and b share T0 + DAY, with c an hour later, and a is
        // alone on T0, which gives two headers and three cells.
        assertEquals(Arrays.asList("H", c, b, "H", a), grid());
        // A long press starts selection mode and selects that photo. The action button then offers
        // to batch-retouch just the selection.
        cell(b).performLongClick();
        shows("1장 선택");
        shows("선택 1장 일괄 보정");
        click(screen(), "전체선택");
        shows("3장 선택");
        // Clearing the selection goes back to the normal header and the whole-album batch button.
        click(screen(), "선택해제");
        shows("3장 · 누르면 바로 보정, 길게 눌러 선택");
        shows("이 앨범 일괄 보정 (3)");
        cell(a).performLongClick();
        // Once selection mode is active, a plain tap adds c instead of opening the editor.
        cell(c).performClick();
        shows("2장 선택");
        click(screen(), "선택 2장 일괄 보정");
        // The batch opens the editor on the two selected photos, with a toast saying save will
        // write both.
        assertEquals("보정값을 맞춘 뒤 저장을 누르면 2장 일괄 저장됩니다.", ShadowToast.getTextOfLatestToast());
        shows("1 / 2   a.png");
        assertEquals(2, views(screen(), Filmstrip.class).get(0).tiles.getChildCount());
    }

    @Test public void tapOpensEditorAtPhotoAndBackSteps() throws Exception {
        grant();
        add("a.png", "Trip", T0, face(true));
        Uri b = add("b.png", "Trip", T0 + DAY, face(true));
        add("c.png", "Trip", T0 + 2 * DAY, plain(80, 60));
        start(launcher());
        openAlbum(1);
        until("grid", () -> grid().size() == 4);
        cell(b).performClick();
        // Tapping b opens the editor on the whole album at b's position, 2 of 3.
        shows("2 / 3   b.png");
        // Back steps from the editor to the grid, then to the albums, and only the third press
        // finishes the activity.
        controller.get().onBackPressed();
        shows("3장 · 누르면");
        controller.get().onBackPressed();
        assertNotNull(albums());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void previewRetouchesInsideTheFaceOnly() throws Exception {
        grant();
        Uri face = add("face.png", "A", T0, face(true));
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(face, "image/png"));
        shows("얼굴 1명");
        CompareView v = preview();
        // (150, 200) lies inside the face oval, so the retouch must change it.
        assertNotEquals(v.before.getPixel(150, 200), v.after.getPixel(150, 200));
        // (5, 5) and (295, 355) are background corners, (62, 42) is inside the box's corner but
        // outside the oval, and (150, 30) is above the box's top at y = 40. None of these may
        // change.
        for (int[] p : new int[][] {{5, 5}, {62, 42}, {295, 355}, {150, 30}})
            assertEquals(v.before.getPixel(p[0], p[1]), v.after.getPixel(p[0], p[1]));
    }

    @Test public void groupAndFacelessPhotosGetTheGlobalRetouch() throws Exception {
        grant();
        start(send(add("group.png", "A", T0, group()), add("plain.png", "A", T0, plain(80, 60))));
        shows("단체사진 · 전체 보정");
        // With two faces or none, the whole frame is retouched, so even the background pixel (2,
        // 2) changes.
        assertNotEquals(preview().before.getPixel(2, 2), preview().after.getPixel(2, 2));
        click(screen(), "›");
        shows("2 / 2   plain.png");
        shows("얼굴 미검출 · 전체 보정");
    }

    @Test public void unreadablePhotoSaysSo() throws Exception {
        grant();
        // The bytes are stored as a JPEG but cannot be decoded, so the editor has to report that
        // it could not open the photo.
        Uri bad = MediaStoreProvider.add(resolver(), "bad.jpg", "A", T0, "not a photo".getBytes());
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(bad, "image/jpeg"));
        shows("사진 열기 실패 · ");
    }

    @Test public void adjustReRendersKeepsValuesPerPhotoAndSwitchesModes() throws Exception {
        grant();
        start(send(add("a.png", "A", T0, face(true)), add("b.png", "A", T0, face(true))));
        shows("얼굴 1명");
        click(screen(), "조절 ▾");
        // The first SeekBar on the adjustment panel is the smoothing control.
        SeekBar smooth = views(screen(), SeekBar.class).get(0);
        Bitmap first = preview().after;
        click(screen(), "피부결");
        // The preset sets smoothing to 65 and forces a new render, seen as a different after
        // bitmap.
        until("re-render", () -> preview().after != null && preview().after != first);
        assertEquals(65, smooth.getProgress());
        click(screen(), "›");
        shows("2 / 2   b.png");
        until("second preview", () -> preview().after != null);
        // Reset affects only the second photo, setting its smoothing to 0.
        click(screen(), "초기화");
        assertEquals(0, smooth.getProgress());
        long now = SystemClock.uptimeMillis();
        float y = smooth.getHeight() / 2f, x = smooth.getWidth() * .9f;
        // A tap at 90% of the bar's width moves it above 70.
        smooth.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        smooth.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(smooth.getProgress() > 70);
        int moved = smooth.getProgress();
        click(screen(), "‹");
        shows("1 / 2   a.png");
        // Each photo keeps its own values: the first comes back at 65, and the second at what the
        // tap set.
        assertEquals(65, smooth.getProgress());
        click(screen(), "›");
        shows("2 / 2   b.png");
        assertEquals(moved, smooth.getProgress());
        String[] modes = {"원본", "보정", "분할"};
        // The three mode buttons map in order to preview().mode 0, 1 and 2.
        for (int m = 0; m < 3; m++) {
            click(screen(), modes[m]);
            assertEquals(m, preview().mode);
        }
    }

    @Test public void navigatesByArrowsFilmstripSwipesAndZooms() throws Exception {
        grant();
        start(send(add("a.png", "A", T0, face(true)), add("b.png", "A", T0, plain(80, 60)),
                add("c.png", "A", T0, plain(60, 80))));
        shows("1 / 3   a.png");
        click(screen(), "›");
        shows("2 / 3   b.png");
        // Tapping the third filmstrip tile jumps straight to photo 3.
        views(screen(), Filmstrip.class).get(0).tiles.getChildAt(2).performClick();
        shows("3 / 3   c.png");
        CompareView v = preview();
        until("preview", () -> v.after != null);
        float x = v.getWidth() * .1f, h = v.getHeight();
        long t = SystemClock.uptimeMillis();
        // A downward drag near the left edge, from 30% to 80% of the height, steps back to the
        // previous photo.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * .3f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, h * .5f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, h * .8f, 0));
        shows("2 / 3   b.png");
        until("preview", () -> v.after != null);
        float split = v.getWidth() / 2f;
        // Dragging from the centre, where the split line starts, to a quarter of the width moves
        // the split below 0.4.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, split, h / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_MOVE, v.getWidth() * .25f, h / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, v.getWidth() * .25f, h / 2, 0));
        assertTrue(v.split < .4f);
        // Two taps 100 ms apart count as a double tap and zoom to exactly 2.5.
        for (long at : new long[] {t + 300, t + 400}) {
            v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, h / 2, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, h / 2, 0));
        }
        assertEquals(2.5f, (float) ReflectionHelpers.getField(v, "userZoom"), 0f);
        Bitmap zoomed = v.before;
        click(screen(), "‹");
        // Changing photo gives a new before bitmap. The pinch then runs on b.png's preview.
        until("b.png's preview", () -> v.before != zoomed && v.after != null);
        // A pinch about the view centre keeps the centre still; lifting the first finger then
        // leaves the pan where it was while the other finger stays put.
        fingers(v, t + 1000, MotionEvent.ACTION_DOWN, 1, .25f);
        // The second finger goes down as pointer index 1, both fingers a quarter of the view from
        // its centre.
        fingers(v, t + 1020, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, .25f);
        // The spread grows through 0.31, 0.37, 0.43 and 0.49, which zooms in past 1.5.
        for (int i = 1; i <= 4; i++) fingers(v, t + 1020 + 20 * i, MotionEvent.ACTION_MOVE, 2, .25f + .06f * i);
        assertTrue((float) ReflectionHelpers.getField(v, "userZoom") > 1.5f);
        float panX = ReflectionHelpers.getField(v, "userPanX"), panY = ReflectionHelpers.getField(v, "userPanY");
        assertEquals(0f, panX, .5f);
        assertEquals(0f, panY, .5f);
        // With no pointer index in the action, pointer index 0 is the one lifted.
        fingers(v, t + 1200, MotionEvent.ACTION_POINTER_UP, 2, .49f);
        // A spread of −0.49 puts the single pointer at 99% of the width and height, where the
        // remaining finger already was, so the pan must not move.
        fingers(v, t + 1220, MotionEvent.ACTION_MOVE, 1, -.49f);
        assertEquals(panX, (float) ReflectionHelpers.getField(v, "userPanX"), .5f);
        assertEquals(panY, (float) ReflectionHelpers.getField(v, "userPanY"), .5f);
    }

    /**
     * Sends a touch whose first finger is `spread` of the view's size before its centre and whose
     * second is as far after it.
     */
    private static void fingers(View v, long at, int action, int count, float spread) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] where = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            where[i] = new MotionEvent.PointerCoords();
            where[i].x = v.getWidth() * (.5f + (i == 0 ? -spread : spread));
            where[i].y = v.getHeight() * (.5f + (i == 0 ? -spread : spread));
            where[i].pressure = where[i].size = 1f;
        }
        // Pointer ids run from 0 to count − 1, and both fingers lie on the view's diagonal,
        // mirrored about its centre.
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, count, ids, where, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    @Test public void savesTheRetouchedPhotoAsJpegAndSkipsItWhenUnchanged() throws Exception {
        grant();
        Uri face = add("face.png", "A", T0, face(true));
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(face, "image/png"));
        shows("얼굴 1명");
        click(screen(), "저장");
        // With only one photo open, save writes at once and reports one saved, with no choice
        // dialog.
        assertTrue(shadowOf(dialog("저장 결과")).getMessage().toString().startsWith("완료 · 저장 1장"));
        Uri saved;
        // Saved copies are looked up by the album they are written to.
        try (Cursor c = resolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID, Media.DISPLAY_NAME,
                Media.DATE_TAKEN, Media.IS_PENDING, Media.MIME_TYPE}, Media.BUCKET_DISPLAY_NAME + "=?",
                new String[] {"포토누리랩"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            // The copy is a finished JPEG (not pending) with a suffixed name, and it keeps the
            // original capture time T0.
            assertEquals("face_누리.jpg", c.getString(1));
            assertEquals(T0, c.getLong(2));
            assertEquals(0, c.getInt(3));
            assertEquals("image/jpeg", c.getString(4));
            saved = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString(0));
        }
        Bitmap jpeg = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver(), saved),
                (d, i, s) -> d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE));
        int retouched = preview().after.getPixel(150, 200);
        // The saved pixel is within 4 of the preview's retouched one, which allows for JPEG loss.
        // The retouched pixel is more than 5 from SKIN, so the file is not simply the original.
        assertTrue(distance(jpeg.getPixel(150, 200), retouched) <= 4);
        assertTrue(distance(SKIN, retouched) > 5);
        ShadowAlertDialog.reset();
        click(screen(), "저장");
        // Saving again with nothing changed writes nothing and reports the photo as already saved.
        assertTrue(shadowOf(dialog("저장 결과")).getMessage().toString().contains("이미 저장 1"));
        // A preset applied while the save runs keeps the photo unsaved, so the next save writes it.
        ShadowAlertDialog.reset();
        click(screen(), "조절 ▾");
        click(screen(), "초기화");
        // The preset is applied while the save after the reset is still running.
        click(screen(), "저장");
        click(screen(), "피부결");
        dialog("저장 결과");
        ShadowAlertDialog.reset();
        click(screen(), "저장");
        assertTrue(shadowOf(dialog("저장 결과")).getMessage().toString().startsWith("완료 · 저장 1장"));
    }

    @Test public void savesSeveralOrStopsAfterTheCurrentPhoto() throws Exception {
        grant();
        start(send(add("a.png", "A", T0, face(true)), add("b.png", "A", T0, group()),
                add("c.png", "A", T0, plain(80, 60))));
        shows("얼굴 1명");
        click(screen(), "저장");
        AlertDialog choice = dialog("보정 사진 저장");
        // With several photos open, save asks whether to save the current photo or all three.
        assertEquals(Arrays.asList("현재 사진만", "선택한 3장 일괄 저장"), Arrays.asList(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(1);
        assertTrue(shadowOf(dialog("일괄 보정 결과")).getMessage().toString()
                .startsWith("완료 · 저장 3장 · 단체(전체보정) 1 · 얼굴없음(전체보정) 1"));
        ShadowAlertDialog.reset();
        click(screen(), "조절 ▾");
        click(screen(), "초기화");
        click(screen(), "저장");
        shadowOf(dialog("보정 사진 저장")).clickOnItem(1);
        // Stopping a batch still finishes the photo in progress but saves fewer than three.
        click(screen(), "중지");
        String summary = shadowOf(dialog("일괄 보정 결과")).getMessage().toString();
        assertTrue(summary, summary.startsWith("중지됨 · 저장 ") && !summary.startsWith("중지됨 · 저장 3장"));
    }

    @Test public void shareEditAndViewIntentsOpenTheirPhotos() throws Exception {
        grant();
        Uri a = add("a.png", "A", T0, face(true)), b = add("b.png", "A", T0, plain(80, 60));
        // A single SEND stream opens that one photo.
        start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, a));
        shows("1 / 1   a.png");
        // EDIT on a running activity replaces the open photo. A later MAIN intent keeps it and
        // shows no dialog.
        controller.newIntent(new Intent(Intent.ACTION_EDIT).setDataAndType(b, "image/png"));
        shows("1 / 1   b.png");
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        shows("1 / 1   b.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void decodesPreviewUpTo2048AndSavesUpTo3072() throws Exception {
        grant();
        Uri wide = add("wide.png", "A", T0, plain(4096, 1024));
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(wide, "image/png"));
        shows("얼굴 미검출 · 전체 보정");
        // A 4096 × 1024 photo is decoded for preview at most 2048 wide, which is half size.
        assertEquals(2048, preview().before.getWidth());
        click(screen(), "저장");
        dialog("저장 결과");
        try (Cursor c = resolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID},
                Media.BUCKET_DISPLAY_NAME + "=?", new String[] {"포토누리랩"}, null)) {
            assertTrue(c.moveToFirst());
            ImageDecoder.Source s = ImageDecoder.createSource(resolver(),
                    Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString(0)));
            int[] size = new int[2];
            // The listener only reads the header size. Saving caps the width at 3072, and the 4:1
            // aspect ratio gives a height of 768.
            ImageDecoder.decodeBitmap(s, (d, i, src) -> { size[0] = i.getSize().getWidth(); size[1] = i.getSize().getHeight(); });
            assertArrayEquals(new int[] {3072, 768}, size);
        }
    }
}
