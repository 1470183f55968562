/*
 * Runs a single-screen portrait retouching editor with its own MediaStore gallery. Photos come in
 * from the gallery grid, the system document picker or share/view/edit intents. Each of these
 * paths replaces `photos`, clears the per-list state and queues a cache reset on the single
 * `worker` thread before it schedules a preview. Preview rendering, album queries and batch saving
 * all run on that one worker, which owns the decoded-photo cache, the face-scan map and the lazily
 * built PortraitEngine, so those fields are only touched in submission order. UI-thread callbacks
 * check `generation` and `closed` so stale or post-destroy results are dropped, and slider values
 * are kept per photo.
 */
package kr.mirivik.facephoto;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {

    /**
     * Opaque ARGB theme colours shared by the view builders; highlight() uses SELBG and SELINK for
     * a selected button's fill and text, and SURF2, LINE and TEXT for an unselected one.
     */
    private static final int BG = 0xFF0E1116, SURF = 0xFF161B23, SURF2 = 0xFF1D242F, LINE = 0xFF2A323F;
    private static final int TEXT = 0xFFF3F5F8, MUTED = 0xFF9AA6B6, BLUE = 0xFF5B9DFF, SELINK = 0xFFCFE0FF, SELBG = 0xFF28344A;

    private LinearLayout root, stage, sheet, actionBar;
    private FrameLayout imageArea;
    private CompareView preview;
    private TextView empty, caption, status;
    private ProgressBar progress;
    private Button prev, next, choose, save, toolsToggle;
    /**
     * One button per CompareView mode; the array index is the mode number passed to setMode, so
     * the order must match the labels built in onCreate.
     */
    private final Button[] modes = new Button[3];

    private Filmstrip strip;
    private LinearLayout modeBar;
    private boolean sheetOpen;

    /**
     * The photos currently loaded into the editor, and `index` points into them. current() assumes
     * this list is non-empty, so callers check isEmpty() first.
     */
    private final ArrayList<Uri> photos = new ArrayList<>();
    private int index;
    /**
     * URIs already written with the current slider values. batch() skips them, and the set is
     * cleared whenever a setting changes or the photo list is replaced, so changed values are
     * saved again.
     */
    private final Set<Uri> saved = new HashSet<>();
    /**
     * Face-scan results per URI. They are read, written and cleared only by tasks on `worker`,
     * which runs one task at a time, so the plain HashMap needs no lock.
     */
    private final Map<Uri, PortraitEngine.Scan> scans = new HashMap<>();
    /**
     * The one background thread for decoding, scanning, retouching, saving and MediaStore album
     * queries. Its FIFO order is what keeps the cache resets ahead of the next preview task.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private PortraitEngine engine;
    /**
     * The last photo decoded for preview, at up to 2048 px on the long edge. It is keyed by
     * cachedUri, and cachedScan is dropped whenever the URI changes; all three are written only on
     * `worker`.
     */
    private Bitmap cachedPhoto;
    private Uri cachedUri;
    private PortraitEngine.Scan cachedScan;

    private boolean galleryMode, photosOpen;
    /**
     * Written on the UI thread and read by worker loops, hence volatile. `busy` marks a running
     * batch, `stop` asks the batch to end after the current photo, and `closed` is set once
     * onDestroy has run.
     */
    private volatile boolean busy, stop, closed;
    private Button batchBtn, selectAll;

    private final Button[] presets = new Button[3];
    private final SeekBar[] sliders = new SeekBar[5];
    private final String[] sliderNames = {"피부 보정", "뽀샤시", "얼굴 밝기", "얼굴 또렷", "혈색"};
    /**
     * Real range of each slider, in sliderNames order. A SeekBar only runs from 0 to max, so
     * progress = value - min. For example, the third slider gets setMax(70), and a progress of 35
     * stands for the value 0.
     */
    private final int[] mins = {0, 0, -35, 0, -100}, maxs = {100, 100, 35, 70, 100};
    /**
     * Five values in slider order. They are used both as the initial slider positions and as the
     * first preset.
     */
    private final int[] defaults = PortraitEngine.portraitSettings();
    /**
     * Values for the second preset, in the same order as the sliders.
     */
    private static final int[] SKIN = {65, 12, 8, 12, 3};
    /**
     * Slider values remembered for each photo. restoreSettings() puts them back when that photo's
     * preview loads.
     */
    private final Map<Uri, int[]> perPhoto = new HashMap<>();
    /**
     * True while a finger is on a slider. loadPreview then renders a 1000 px copy and skips
     * restoreSettings, so the slider being dragged is not moved back under the finger.
     */
    private volatile boolean dragging;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks can cancel a preview that is still
     * pending.
     */
    private final Runnable refreshPreview = this::loadPreview;
    /**
     * Incremented by every preview request, every batch and onDestroy. Worker tasks capture the
     * value and give up, or drop their UI update, once it has moved on.
     */
    private volatile int generation;
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    /**
     * Prevents a second update check from being queued while one is running. It is only touched on
     * the UI thread.
     */
    private boolean checking;

    private RecyclerView photoRv;
    private RecyclerView.Adapter photoAdapter;
    private LinearLayout galleryPage, albumsView, photosView;
    private GridView albumGrid;
    private BaseAdapter albumAdapter;
    private TextView galleryCount, albumTitle, photosTitle;
    // date headers (String) interleaved with photos (Uri)
    private final List<Object> rows = new ArrayList<>();
    /**
     * The album list shown in the grid. After loading, entry 0 is a synthetic all-photos album,
     * followed by one entry per bucket.
     */
    private final List<Album> albums = new ArrayList<>();
    private final List<Uri> galleryUris = new ArrayList<>();
    /**
     * Name of the album last opened. Reopening the same album keeps the `picked` selection, and
     * opening a different one clears it.
     */
    private String lastAlbum = "";
    /**
     * Gallery multi-selection, kept in tap order so a batch processes photos in the order they
     * were chosen.
     */
    private final LinkedHashSet<Uri> picked = new LinkedHashSet<>();
    /**
     * LruCache counts entries by default, so this holds up to 200 thumbnails, whatever their byte
     * size.
     */
    private final LruCache<Uri, Bitmap> thumbCache = new LruCache<>(200);
    /**
     * Four threads load thumbnails in parallel, separate from `worker`, so grid scrolling does not
     * wait behind retouching.
     */
    private final ExecutorService thumbLoader = Executors.newFixedThreadPool(4);

    /**
     * Builds the whole view tree in code. The order of addView calls on root fixes the vertical
     * layout: header, stage, the adjustment sheet, the action bar, and then the gallery page,
     * which is swapped in for stage and action bar. After that it handles notification permission,
     * updates and the launch intent.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        root = col(this);
        root.setBackgroundColor(BG);
        setContentView(root);
        // Pads root by the system bar insets and consumes them, so the header and the action bar
        // are not drawn under the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(0, i.getSystemWindowInsetTop(), 0,
                    i.getSystemWindowInsetBottom());
            return i.consumeSystemWindowInsets();
        });

        LinearLayout top = row(root);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(8), dp(16), dp(8));
        TextView logo = label("포토-누리랩", 18, TEXT);
        logo.setTypeface(null, Typeface.BOLD);
        logo.setSingleLine(true);
        top.addView(logo);
        // A zero-width spacer with weight 1 that pushes the tag label to the right edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView tag = label("제작 (주)누리랩 · 홍길동", 11, MUTED);
        tag.setSingleLine(true);
        top.addView(tag);

        stage = col(this);
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout nav = row(stage);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(8), dp(2), dp(8), dp(2));
        prev = icon(nav, "‹", () -> navigate(-1));
        caption = label("", 14, TEXT);
        caption.setGravity(Gravity.CENTER);
        caption.setSingleLine(true);
        caption.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nav.addView(caption, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        next = icon(nav, "›", () -> navigate(1));

        imageArea = new FrameLayout(this);
        stage.addView(imageArea, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        preview = new CompareView(this);
        imageArea.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // CompareView sends its own navigation requests through navigate, so they get the same
        // busy and bounds checks as the arrow buttons.
        preview.nav = this::navigate;
        empty = label("＋  사진 불러오기", 19, 0xFF92B9FF);
        empty.setGravity(Gravity.CENTER);
        empty.setOnClickListener(v -> openGallery());
        imageArea.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        modeBar = row(stage);
        modeBar.setPadding(dp(10), dp(6), dp(10), dp(6));
        modeBar.setGravity(Gravity.CENTER_VERTICAL);
        String[] modeNames = {"원본", "보정", "분할"};
        for (int i = 0; i < 3; i++) {
            final int m = i;
            modes[i] = pill(modeBar, modeNames[i], () -> setMode(m));
        }
        toolsToggle = pill(modeBar, "조절 ▾", this::toggleSheet);

        // Filmstrip taps are ignored during a batch. The preview is cleared first, so the previous
        // photo is not left on screen while the new one decodes.
        strip = new Filmstrip(this, pos -> { if (busy) return; index = pos; preview.show(null, null, null); schedulePreview(); refresh(); });
        stage.addView(strip, MATCH_PARENT, dp(54));

        LinearLayout meter = row(stage);
        meter.setGravity(Gravity.CENTER_VERTICAL);
        meter.setPadding(dp(16), 0, dp(16), dp(4));
        progress = new ProgressBar(this);
        progress.setVisibility(GONE);
        meter.addView(progress, dp(16), dp(16));
        status = label("", 12, MUTED);
        status.setPadding(dp(6), 0, 0, 0);
        status.setMaxLines(2);
        meter.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        sheet = col(this);
        sheet.setBackgroundColor(SURF);
        sheet.setPadding(dp(14), dp(8), dp(14), dp(12));
        View handle = new View(this);
        handle.setBackground(round(0x22FFFFFF, dp(3)));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(10);
        sheet.addView(handle, handleParams);

        LinearLayout presetRow = row(sheet);
        presets[0] = pill(presetRow, "인물", () -> applyPreset(defaults));
        presets[1] = pill(presetRow, "피부결", () -> applyPreset(SKIN));
        presets[2] = pill(presetRow, "초기화", () -> applyPreset(new int[5]));
        TextView note = label("PC 기본값 적용됨", 11, 0xFFFFC78C);
        note.setPadding(dp(2), dp(6), 0, dp(2));
        sheet.addView(note);
        for (int i = 0; i < 5; i++) {
            LinearLayout row = row(sheet);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(label(sliderNames[i], 12, TEXT), dp(72), WRAP_CONTENT);
            SeekBar s = new SeekBar(this);
            sliders[i] = s;
            // Shifts the range to start at 0. The number label adds mins[k] back to show the real
            // value.
            s.setMax(maxs[i] - mins[i]);
            s.setProgress(defaults[i] - mins[i]);
            s.setContentDescription(sliderNames[i]);
            s.setProgressTintList(csl(BLUE));
            s.setThumbTintList(csl(0xFFBDD5FF));
            row.addView(s, new LinearLayout.LayoutParams(0, dp(40), 1));
            TextView value = label("" + defaults[i], 12, MUTED);
            value.setGravity(Gravity.END);
            row.addView(value, dp(30), WRAP_CONTENT);
            final int k = i;
            s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                    value.setText("" + (p + mins[k]));
                    // fromUser is true only for touch changes. setProgress calls made by
                    // applyPreset and restoreSettings do not enter this branch, so restoring a
                    // photo's values never overwrites perPhoto or clears `saved`.
                    if (fromUser) { saved.clear(); syncPresets(); perPhotoSave(); schedulePreview(); }
                }
                @Override public void onStartTrackingTouch(SeekBar b) { dragging = true; }
                // Releasing the slider schedules one more preview. With dragging now false, that
                // render is done at full preview size instead of the 1000 px draft.
                @Override public void onStopTrackingTouch(SeekBar b) { dragging = false; schedulePreview(); }
            });
        }
        root.addView(sheet);
        sheet.setVisibility(GONE);

        actionBar = row(root);
        actionBar.setPadding(dp(12), dp(6), dp(12), dp(14));
        choose = pill(actionBar, "포토앨범", this::openGallery);
        save = pill(actionBar, "저장", this::onSave);
        primary(save);
        buildGallery();
        // Starts in mode 2, the split view.
        setMode(2);
        refresh();
        AppUpdates.schedule(this);
        // On API 33 and later, asks for notification permission only once. The flag is stored
        // before the request, so a denial is never asked again. The result is ignored because
        // onRequestPermissionsResult only acts on code 7.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED
                && !AppUpdates.prefs(this).getBoolean("asked_notif", false)) {
            AppUpdates.prefs(this).edit().putBoolean("asked_notif", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 18);
        }
        // An update that is already prepared is offered at once. Otherwise a background check runs
        // if updates are enabled.
        if (AppUpdates.ready(this) != null) AppUpdates.offer(this);
        else if (AppUpdates.enabled(this)) checkUpdates();
        // A photo delivered by a share or view intent takes priority. The gallery opens only when
        // nothing arrived and no photos are loaded.
        if (!handleSendIntent(getIntent()) && photos.isEmpty()) openGallery();
    }

    /**
     * Runs AppUpdates.check on its own executor, so it never waits behind retouching on `worker`.
     * Any exception counts as no update found. The result returns to the UI thread, which resets
     * `checking` and offers the update unless the activity has been destroyed.
     */
    private void checkUpdates() {
        if (checking) return;
        checking = true;
        updateWorker.execute(() -> {
            boolean found = false;
            try {
                found = AppUpdates.check(this);
            } catch (Exception ignored) {
            }
            final boolean f = found;
            runOnUiThread(() -> {
                checking = false;
                if (closed) return;
                if (f) AppUpdates.offer(this);
            });
        });
    }

    /**
     * setIntent makes getIntent() return the new intent. When the intent carries no photos, a
     * prepared update is offered instead.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!handleSendIntent(intent) && AppUpdates.ready(this) != null) AppUpdates.offer(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads the album list when the user comes back to the album grid, so counts and covers
        // reflect photos added elsewhere. The first load is left to showGallery, which is why an
        // empty list is skipped here.
        if (galleryMode && !photosOpen && !albums.isEmpty()) loadAlbums();
    }

    /* ---------- tiny UI helpers ---------- */

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private ColorStateList csl(int c) { return ColorStateList.valueOf(c); }

    private LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /**
     * Adds the new horizontal LinearLayout to the parent at once, so the call order sets the
     * layout order.
     */
    private LinearLayout row(LinearLayout parent) {
        LinearLayout l = new LinearLayout(parent.getContext());
        parent.addView(l);
        return l;
    }

    /**
     * Every label gets 4 dp vertical padding, and `sp` goes to setTextSize, whose default unit is
     * sp.
     */
    private TextView label(String text, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(radius);
        g.setColor(color);
        return g;
    }

    /**
     * Rebuilds the background on every call: a rounded 10 dp rectangle with a 1 dp stroke under a
     * ripple. Selected and unselected states differ in fill, stroke and text colour.
     */
    private void highlight(Button b, boolean on) {
        GradientDrawable g = round(on ? SELBG : SURF2, dp(10));
        g.setStroke(dp(1), on ? 0xFF3D5578 : LINE);
        b.setBackground(new RippleDrawable(csl(0x4486AFFF), g, null));
        b.setTextColor(on ? SELINK : TEXT);
    }

    /**
     * Gives a button the filled blue style used for the main action. It replaces the style that
     * highlight() set.
     */
    private void primary(Button b) {
        b.setBackground(new RippleDrawable(csl(0x55FFFFFF), round(BLUE, dp(11)), null));
        b.setTextColor(0xFF08111F);
        b.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Zero width with weight 1, so all pills in one row share its width equally, whatever their
     * text.
     */
    private Button pill(LinearLayout parent, String text, Runnable click) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(4), 0, dp(4), 0);
        highlight(b, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1);
        p.setMargins(dp(3), dp(3), dp(3), dp(3));
        parent.addView(b, p);
        b.setOnClickListener(v -> click.run());
        return b;
    }

    /**
     * A fixed 44 dp square, unlike pill, so the arrow buttons keep their size next to the weighted
     * caption.
     */
    private Button icon(LinearLayout parent, String text, Runnable click) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(20);
        b.setAllCaps(false);
        highlight(b, false);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44));
        p.setMargins(dp(2), dp(2), dp(2), dp(2));
        parent.addView(b, p);
        b.setOnClickListener(v -> click.run());
        return b;
    }

    /* ---------- state ---------- */

    private Uri current() { return photos.get(index); }

    /**
     * Turns each slider's progress back into its real value. For example, a progress of 35 on the
     * third slider gives 35 + (-35) = 0.
     */
    private int[] settings() {
        int[] s = new int[5];
        for (int i = 0; i < 5; i++) s[i] = sliders[i].getProgress() + mins[i];
        return s;
    }

    /**
     * Because setProgress does not trigger the listener's fromUser branch, this method does the
     * clearing, preset sync, per-photo save and preview scheduling itself. A reset passes five
     * zeros, which on the third slider is a progress of 35.
     */
    private void applyPreset(int[] v) {
        for (int i = 0; i < 5; i++) sliders[i].setProgress(v[i] - mins[i]);
        saved.clear();
        syncPresets();
        perPhotoSave();
        schedulePreview();
    }

    /**
     * Stores a new array from settings(), so later slider moves do not change the remembered
     * values.
     */
    private void perPhotoSave() { if (!photos.isEmpty()) perPhoto.put(current(), settings()); }

    /**
     * A photo with no stored values keeps whatever the sliders show, so the last values used carry
     * over to photos not yet adjusted.
     */
    private void restoreSettings() {
        if (photos.isEmpty()) return;
        int[] v = perPhoto.get(current());
        if (v == null) return;
        for (int i = 0; i < 5; i++) sliders[i].setProgress(v[i] - mins[i]);
        syncPresets();
    }

    /**
     * The scale factor is capped at 1, so this never enlarges. A 2048x1536 source at maxEdge 1000
     * gives s ≈ 0.488 and 1000x750. createScaledBitmap can return the source itself when the size
     * does not change, so that case is copied, and the cached original is never retouched in
     * place.
     */
    private Bitmap scaledCopy(Bitmap src, int maxEdge) {
        int w = src.getWidth(), h = src.getHeight();
        float s = Math.min(1f, maxEdge / (float) Math.max(w, h));
        Bitmap b = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * s)),
                Math.max(1, Math.round(h * s)), true);
        return (b == src || !b.isMutable()) ? b.copy(Bitmap.Config.ARGB_8888, true) : b;
    }

    /**
     * A preset button is highlighted only on an exact match of all five values. Any single slider
     * change turns all three off.
     */
    private void syncPresets() {
        int[] c = settings();
        highlight(presets[0], Arrays.equals(c, defaults));
        highlight(presets[1], Arrays.equals(c, SKIN));
        highlight(presets[2], Arrays.equals(c, new int[5]));
    }

    /**
     * Only changes how the existing bitmaps are drawn, so no new render is scheduled.
     */
    private void setMode(int mode) {
        preview.mode = mode;
        preview.invalidate();
        syncModes();
    }

    /**
     * Mode 0 needs only the original bitmap, and the other two need a retouched result. During a
     * batch all three are disabled. With no retouched result yet, the original button is the one
     * highlighted, as long as an original is shown.
     */
    private void syncModes() {
        boolean ok = preview.after != null && !busy;
        for (int i = 0; i < 3; i++) {
            boolean enabled = !busy && (i == 0 ? preview.before != null : ok);
            modes[i].setEnabled(enabled);
            modes[i].setAlpha(enabled ? 1f : 0.45f);
            highlight(modes[i], ok ? preview.mode == i : i == 0 && preview.before != null);
        }
    }

    /**
     * The adjustment sheet is a sibling of stage inside root, so showing it takes height from the
     * image area.
     */
    private void toggleSheet() {
        sheetOpen = !sheetOpen;
        sheet.setVisibility(sheetOpen ? VISIBLE : GONE);
        toolsToggle.setText(sheetOpen ? "조절 ▴" : "조절 ▾");
        highlight(toolsToggle, sheetOpen);
    }

    /**
     * Clamps to the list bounds. At index 0 with delta -1 the index stays 0, but the preview is
     * still cleared and reloaded.
     */
    private void navigate(int delta) {
        if (busy || photos.isEmpty()) return;
        index = Math.max(0, Math.min(photos.size() - 1, index + delta));
        preview.show(null, null, null);
        schedulePreview();
        refresh();
    }

    /**
     * Re-derives every control's state from photos, index and busy. Save stays enabled during a
     * batch because onSave turns it into the stop button. The filmstrip only appears for more than
     * one photo and is hidden while a batch runs.
     */
    private void refresh() {
        boolean has = !photos.isEmpty();
        empty.setVisibility(has ? GONE : VISIBLE);
        modeBar.setVisibility(has ? VISIBLE : GONE);
        strip.setVisibility(photos.size() > 1 && !busy ? VISIBLE : GONE);
        if (!has && sheetOpen) toggleSheet();
        prev.setEnabled(has && !busy && index > 0);
        next.setEnabled(has && !busy && index + 1 < photos.size());
        prev.setAlpha(prev.isEnabled() ? 1f : 0.35f);
        next.setAlpha(next.isEnabled() ? 1f : 0.35f);
        choose.setEnabled(!busy);
        save.setEnabled(has);
        save.setAlpha(has ? 1f : 0.45f);
        if (has) strip.select(index);
        syncModes();
        syncPresets();
    }

    /* ---------- preview + retouch ---------- */

    private void schedulePreview() {
        // Bumping `generation` invalidates any render in flight. When a photo is already showing,
        // the render is delayed 70 ms and each new call cancels the pending one, so a burst of
        // slider moves renders once after they stop. Opening a photo posts the render at once.
        if (photos.isEmpty() || busy) return;
        generation++;
        handler.removeCallbacks(refreshPreview);
        if (preview.before == null) handler.post(refreshPreview);
        else handler.postDelayed(refreshPreview, 70);
        caption.setText((index + 1) + " / " + photos.size());
        status.setText(preview.before == null ? "사진 여는 중…" : "보정 적용 중…");
        progress.setVisibility(VISIBLE);
    }

    /**
     * Runs on the UI thread, reading the per-photo values and the current sliders, then hands the
     * decode, scan and retouch to `worker`. The original is sent to the view before the face scan,
     * so the photo appears before the retouched result is ready.
     */
    private void loadPreview() {
        if (busy || closed) return;
        // Restores first so that settings() below reads this photo's stored values, not the ones
        // left by the previous photo.
        if (!dragging) restoreSettings();
        final boolean interactive = dragging;
        final int request = generation;
        final Uri uri = current();
        final int[] s = settings();
        worker.execute(() -> {
            // A newer request has already been made, so this one is dropped without decoding.
            if (request != generation || closed) return;
            try {
                // Only a new URI causes a decode. Slider changes on the same photo reuse the
                // cached bitmap and scan.
                if (!uri.equals(cachedUri)) {
                    cachedPhoto = read(uri, 2048);
                    cachedScan = null;
                    cachedUri = uri;
                }
                Bitmap before = cachedPhoto;
                // Shows the unretouched photo early. The identity check skips redrawing when the
                // same bitmap is already displayed.
                runOnUiThread(() -> {
                    if (request != generation || closed) return;
                    if (preview.before != before) { preview.show(before, null, null); syncModes(); }
                });
                // The scan is cached both here and in `scans` by URI, so later renders and a batch
                // of the same photo do not scan it again.
                if (cachedScan == null) cachedScan = scan(uri, before);
                // Checked again before the costly retouch, because scanning may have taken long
                // enough for a newer request to arrive.
                if (request != generation || closed) return;
                PortraitEngine.Scan faces = cachedScan;
                // Retouching always works on a copy, so cachedPhoto stays the untouched original
                // for the before view and for later renders.
                Bitmap after = interactive ? scaledCopy(before, 1000)
                        : before.copy(Bitmap.Config.ARGB_8888, true);
                if (faces.valid()) PortraitEngine.retouch(after, faces, s);
                else PortraitEngine.retouchGlobal(after, s);
                // Without a valid face result, the status tells apart a group photo (more than one
                // face found) from a photo with no face, and both get the global retouch.
                String stat = faces.valid() ? faces.label()
                        : faces.count > 1 ? "단체사진 · 전체 보정"
                        : "얼굴 미검출 · 전체 보정";
                String name = name(uri);
                runOnUiThread(() -> {
                    if (request != generation || closed) return;
                    preview.show(before, after, faces);
                    progress.setVisibility(GONE);
                    caption.setText((index + 1) + " / " + photos.size() + "   " + name);
                    status.setText(stat);
                    syncModes();
                });
            } catch (Exception | LinkageError e) {
                final Bitmap keep = uri.equals(cachedUri) ? cachedPhoto : null;
                runOnUiThread(() -> {
                    if (request != generation || closed) return;
                    preview.show(keep, null, null);
                    progress.setVisibility(GONE);
                    status.setText((keep == null ? "사진 열기 실패" : "보정 실패")
                            + " · " + reason(e));
                    syncModes();
                });
            }
        });
    }

    /* ---------- pick / save ---------- */

    private void pick() {
        // Fallback picker for when gallery permission is refused. It allows several images and
        // reports back through onActivityResult.
        if (busy) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, 1); } catch (ActivityNotFoundException e) { status.setText("사진 선택기를 열 수 없습니다."); }
    }

    /**
     * Request code 19 marks the return from the install-permission screen. Any other code with
     * RESULT_OK is treated as a picker result.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 19) {
            if (getPackageManager().canRequestPackageInstalls()) AppUpdates.offer(this);
            return;
        }
        if (result != RESULT_OK || data == null) return;
        // Shadows the gallery's `picked` field; the gallery selection is left as it is. The set
        // removes a URI that shows up both in the clip data and in getData(), and keeps the pick
        // order.
        LinkedHashSet<Uri> picked = new LinkedHashSet<>();
        if (data.getClipData() != null)
            for (int n = 0; n < data.getClipData().getItemCount(); n++) {
                Uri u = data.getClipData().getItemAt(n).getUri();
                if (u != null) picked.add(u);
            }
        if (data.getData() != null) picked.add(data.getData());
        if (picked.isEmpty()) return;
        // Asks to keep read access after restart. Providers that do not grant persistable access
        // throw SecurityException, and the URI is still used for this session.
        for (Uri u : picked) {
            try {
                getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) { }
        }
        photos.clear();
        photos.addAll(picked);
        index = 0;
        saved.clear();
        // The cache reset is queued on the worker, so it runs after any render in flight and
        // before the render that schedulePreview will queue.
        worker.execute(() -> {
            scans.clear();
            cachedUri = null;
            cachedPhoto = null;
        });
        preview.show(null, null, null);
        strip.album(photos);
        schedulePreview();
        refresh();
    }

    /**
     * While a batch runs, this button means stop. The loop ends after the photo in progress, and
     * the button is disabled so the request is not repeated.
     */
    private void onSave() {
        if (busy) {
            stop = true;
            save.setEnabled(false);
            status.setText("현재 사진 처리 후 멈춥니다.");
            return;
        }
        if (photos.isEmpty()) return;
        // A single photo skips the choice dialog. In the dialog, item 0 saves only the current
        // photo and item 1 saves the whole list.
        if (photos.size() == 1) { batch(true); return; }
        new AlertDialog.Builder(this).setTitle("보정 사진 저장")
                .setItems(new String[] {"현재 사진만", "선택한 " + photos.size() + "장 일괄 저장"},
                        (d, which) -> batch(which == 0)).show();
    }

    /**
     * Runs the save loop on `worker` with a snapshot of the targets, of `saved` and of the slider
     * values, so changes made on the UI thread during the run do not reach it. Bumping
     * `generation` and removing the pending preview keeps preview results from landing while
     * `busy` blocks new ones. The screen is kept on until the run ends.
     */
    private void batch(boolean single) {
        if (photos.isEmpty()) return;
        busy = true;
        stop = false;
        generation++;
        handler.removeCallbacks(refreshPreview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setVisibility(VISIBLE);
        save.setText("중지");
        refresh();
        List<Uri> targets = single ? Collections.singletonList(current()) : new ArrayList<>(photos);
        Set<Uri> already = new HashSet<>(saved);
        int[] s = settings();
        worker.execute(() -> {
            int ok = 0, fail = 0, skip = 0, group = 0, noface = 0;
            String lastError = "";
            // Checked before each photo, so stop and close take effect between photos, never
            // partway through one.
            for (int i = 0; i < targets.size() && !stop && !closed; i++) {
                Uri uri = targets.get(i);
                int shown = i + 1;
                runOnUiThread(() -> {
                    if (!stop && !closed)
                        status.setText(shown + " / " + targets.size() + "장 처리 중…");
                });
                // Photos saved earlier with the same values are counted as skipped. The progress
                // message for them has already been posted.
                if (already.contains(uri)) { skip++; continue; }
                Bitmap work = null;
                try {
                    // Decodes fresh at up to 3072 px for the saved file. The bitmap belongs to
                    // this iteration alone, so the finally block can recycle it.
                    work = safeRead(uri);
                    PortraitEngine.Scan faces = scan(uri, work);
                    if (faces.valid()) PortraitEngine.retouch(work, faces, s);
                    else { if (faces.count > 1) group++; else noface++; PortraitEngine.retouchGlobal(work, s); }
                    store(work, name(uri), uri);
                    ok++;
                    // `saved` is only changed on the UI thread, so the add is posted there. It is
                    // skipped once the sliders no longer show the values this photo was saved with.
                    runOnUiThread(() -> { if (Arrays.equals(s, settings())) saved.add(uri); });
                } catch (Exception | LinkageError ex) {
                    fail++;
                    lastError = reason(ex);
                } finally {
                    if (work != null) work.recycle();
                }
            }
            String summary = (stop ? "중지됨" : "완료") + " · 저장 " + ok + "장"
                    + (group > 0 ? " · 단체(전체보정) " + group : "")
                    + (noface > 0 ? " · 얼굴없음(전체보정) " + noface : "")
                    + (skip > 0 ? " · 이미 저장 " + skip : "")
                    + (fail > 0 ? " · 실패 " + fail + " (" + lastError + ")" : "");
            // If the activity is gone, nothing is touched. Otherwise `busy` is cleared and
            // refresh() re-enables the controls before the summary dialog appears.
            runOnUiThread(() -> {
                if (closed) return;
                busy = false;
                progress.setVisibility(GONE);
                save.setText("저장");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                status.setText(summary);
                refresh();
                new AlertDialog.Builder(this).setTitle(single ? "저장 결과" : "일괄 보정 결과")
                        .setMessage(summary + "\n\n저장 위치  Pictures/포토누리랩")
                        .setPositiveButton("확인", null).show();
            });
        });
    }

    /**
     * Decodes straight to a size whose long edge is at most `max`, never enlarging. A 4000x3000
     * source with max 2048 gives q = 0.512 and a 2048x1536 bitmap. Software allocation and
     * setMutableRequired give a bitmap whose pixels can be written in place, and the sRGB target
     * makes colours consistent.
     */
    private Bitmap read(Uri uri, int max) throws IOException {
        ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), uri);
        return ImageDecoder.decodeBitmap(src, (d, info, s) -> {
            int w = info.getSize().getWidth(), h = info.getSize().getHeight();
            float q = Math.min(1f, max / (float) Math.max(w, h));
            d.setTargetSize(Math.max(1, Math.round(w * q)), Math.max(1, Math.round(h * q)));
            d.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            d.setMutableRequired(true);
        });
    }

    /**
     * Builds the engine on first use on the calling thread, which is always `worker`. A scan that
     * throws is not cached, so the next request tries again.
     */
    private PortraitEngine.Scan scan(Uri uri, Bitmap bm) throws Exception {
        PortraitEngine.Scan faces = scans.get(uri);
        if (faces == null) {
            if (engine == null) engine = new PortraitEngine();
            faces = engine.scan(bm);
            scans.put(uri, faces);
        }
        return faces;
    }

    /**
     * Writes the JPEG as a pending MediaStore entry and clears IS_PENDING only after the data is
     * written. On any failure the half-written entry is deleted and the error is rethrown. The
     * source's date taken is copied across, so the result sorts next to the original.
     */
    private void store(Bitmap bitmap, String name, Uri source) throws IOException {
        ContentResolver r = getContentResolver();
        ContentValues v = new ContentValues();
        // Strips the last extension and appends the suffix and .jpg. For example "IMG_1.png"
        // becomes "IMG_1" + suffix + ".jpg". A name with no dot keeps its full text.
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name.replaceFirst("\\.[^.]+$", "") + "_누리.jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/포토누리랩");
        long taken = takenAt(source);
        if (taken > 0) v.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        v.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri out = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (out == null) throw new IOException("저장 공간을 열 수 없습니다.");
        try {
            try (OutputStream os = r.openOutputStream(out)) {
                // A null stream or a failed compress both end up in the catch below, which deletes
                // the entry.
                if (os == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os))
                    throw new IOException("JPEG 저장 실패");
            }
            v.clear();
            v.put(MediaStore.Images.Media.IS_PENDING, 0);
            r.update(out, v, null, null);
        } catch (Throwable t) {
            r.delete(out, null, null);
            throw t;
        }
    }

    /**
     * Providers that lack the column or throw give the generic name instead, so saving never fails
     * for want of a name.
     */
    private String name(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        return "사진";
    }

    /**
     * Returns milliseconds, or 0 when unknown, and store() then leaves DATE_TAKEN unset.
     * DATE_ADDED is in seconds, so it is multiplied by 1000: a value of 5 becomes 5000.
     */
    private long takenAt(Uri uri) {
        if (uri == null) return 0;
        try (Cursor c = getContentResolver().query(uri,
                new String[] {MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED},
                null, null, null)) {
            if (c == null || !c.moveToFirst()) return 0;
            long t = c.isNull(0) ? 0 : c.getLong(0);
            if (t > 0) return t;
            long added = c.isNull(1) ? 0 : c.getLong(1);
            return added > 0 ? added * 1000L : 0;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Tries smaller caps after each OutOfMemoryError: 3072, then 2560, 2048 and 1536. Running out
     * at the last cap becomes an IOException, so batch() counts it as a failure and moves on to
     * the next photo.
     */
    private Bitmap safeRead(Uri uri) throws IOException {
        int[] caps = {3072, 2560, 2048, 1536};
        for (int i = 0; i < caps.length; i++) {
            try {
                return read(uri, caps[i]);
            } catch (OutOfMemoryError oom) {
                System.gc();
                if (i == caps.length - 1)
                    throw new IOException("메모리 부족 — 사진이 너무 큽니다");
            }
        }
        // The loop always returns or throws, but Java still needs a statement on this path.
        throw new IOException("읽기 실패");
    }

    /**
     * Falls back to the exception's class name when it has no message, so status texts are never
     * empty.
     */
    private static String reason(Throwable t) {
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    /* ---------- in-app gallery ---------- */

    private void buildGallery() {
        galleryPage = col(this);
        galleryPage.setVisibility(GONE);
        root.addView(galleryPage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        final int photoCell = (getResources().getDisplayMetrics().widthPixels - dp(12) - dp(6)) / 3;
        final int albumCell = (getResources().getDisplayMetrics().widthPixels - dp(34)) / 2;

        albumsView = col(this);
        galleryPage.addView(albumsView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        albumTitle = label("앨범", 18, TEXT);
        albumTitle.setTypeface(null, Typeface.BOLD);
        albumTitle.setPadding(dp(16), dp(8), 0, dp(6));
        albumsView.addView(albumTitle);
        albumGrid = new GridView(this);
        albumGrid.setNumColumns(2);
        albumGrid.setVerticalSpacing(dp(12));
        albumGrid.setHorizontalSpacing(dp(10));
        albumGrid.setPadding(dp(12), 0, dp(12), dp(12));
        albumGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        albumGrid.setFastScrollEnabled(true);
        albumAdapter = new BaseAdapter() {
            @Override public int getCount() { return albums.size(); }
            @Override public Object getItem(int i) { return albums.get(i); }
            @Override public long getItemId(int i) { return i; }
            // A recycled cell is reused as long as it is a LinearLayout, and the code relies on
            // child 0 being the image and child 1 the text. The tag holds the cover URI, so a late
            // thumbnail is only shown if the cell still displays that album.
            @Override public View getView(int i, View v, ViewGroup p) {
                LinearLayout cell;
                ImageView art;
                TextView meta;
                if (v instanceof LinearLayout) {
                    cell = (LinearLayout) v;
                    art = (ImageView) cell.getChildAt(0);
                    meta = (TextView) cell.getChildAt(1);
                } else {
                    cell = new LinearLayout(MainActivity.this);
                    cell.setOrientation(LinearLayout.VERTICAL);
                    cell.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, albumCell + dp(30)));
                    art = new ImageView(MainActivity.this);
                    art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    GradientDrawable frame = new GradientDrawable();
                    frame.setCornerRadius(dp(12));
                    frame.setColor(SURF2);
                    art.setBackground(frame);
                    art.setClipToOutline(true);
                    cell.addView(art, new LinearLayout.LayoutParams(MATCH_PARENT, albumCell));
                    meta = new TextView(MainActivity.this);
                    meta.setTextColor(TEXT);
                    meta.setTextSize(12);
                    meta.setPadding(dp(3), dp(5), 0, 0);
                    meta.setSingleLine(true);
                    meta.setEllipsize(TextUtils.TruncateAt.END);
                    cell.addView(meta);
                }
                Album al = albums.get(i);
                art.setTag(al.cover);
                art.setContentDescription(al.name + " 앨범, " + al.count + "장");
                Bitmap hit = al.cover == null ? null : thumbCache.get(al.cover);
                art.setImageBitmap(hit);
                if (hit == null && al.cover != null) loadThumb(art, al.cover);
                meta.setText(al.name + "  " + al.count);
                return cell;
            }
        };
        albumGrid.setAdapter(albumAdapter);
        // Albums are opened by name. loadPhotos turns the synthetic all-photos name into an
        // unfiltered query.
        albumGrid.setOnItemClickListener((p, v, i, id) -> openAlbum(albums.get(i).name));
        albumsView.addView(albumGrid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        photosView = col(this);
        photosView.setVisibility(GONE);
        galleryPage.addView(photosView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout head = row(photosView);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(4), dp(2), dp(10), dp(2));
        icon(head, "‹", this::backToAlbums);
        photosTitle = label("", 16, TEXT);
        photosTitle.setTypeface(null, Typeface.BOLD);
        photosTitle.setSingleLine(true);
        photosTitle.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(photosTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        selectAll = new Button(this);
        selectAll.setText("전체선택");
        selectAll.setTextSize(13);
        selectAll.setAllCaps(false);
        highlight(selectAll, false);
        selectAll.setOnClickListener(v -> toggleSelectAll());
        head.addView(selectAll, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        galleryCount = label("", 12, MUTED);
        galleryCount.setPadding(dp(14), 0, 0, dp(4));
        photosView.addView(galleryCount);
        photoRv = new RecyclerView(this);
        GridLayoutManager glm = new GridLayoutManager(this, 3);
        // Date headers span all three columns. The bounds check guards against a lookup during a
        // data change.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int pos) {
                return pos < rows.size() && rows.get(pos) instanceof String ? 3 : 1;
            }
        });
        photoRv.setLayoutManager(glm);
        // Fixed size tells RecyclerView that content changes do not resize the view itself, so it
        // skips relayout on updates.
        photoRv.setHasFixedSize(true);
        photoRv.setPadding(dp(5), 0, dp(5), dp(8));
        photoRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(Rect o, View v, RecyclerView p, RecyclerView.State s) {
                o.set(dp(1), dp(1), dp(1), dp(1));
            }
        });
        photoAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Type 0 is a date header (String) and type 1 a photo (Uri). onCreateViewHolder builds
            // the matching view for each.
            @Override public int getItemViewType(int pos) { return rows.get(pos) instanceof String ? 0 : 1; }
            @Override public int getItemCount() { return rows.size(); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                if (t == 0) {
                    TextView h = new TextView(MainActivity.this);
                    h.setTextColor(MUTED);
                    h.setTextSize(13);
                    h.setTypeface(null, Typeface.BOLD);
                    h.setPadding(dp(8), dp(14), dp(8), dp(6));
                    h.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    return new RecyclerView.ViewHolder(h) { };
                }
                FrameLayout cell = new FrameLayout(MainActivity.this);
                cell.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, photoCell));
                ImageView iv = new ImageView(MainActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(iv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                TextView badge = new TextView(MainActivity.this);
                badge.setGravity(Gravity.CENTER);
                badge.setTextSize(12);
                badge.setTextColor(0xFFFFFFFF);
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(22), dp(22));
                badgeParams.gravity = Gravity.END | Gravity.TOP;
                badgeParams.setMargins(0, dp(5), dp(5), 0);
                cell.addView(badge, badgeParams);
                return new RecyclerView.ViewHolder(cell) { };
            }
            // The tag is set before any async load, so loadThumb can tell whether the holder was
            // rebound to another photo in the meantime. A selected photo shrinks to 86% over a
            // blue background and gets a check badge.
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
                Object row = rows.get(pos);
                if (row instanceof String) { ((TextView) h.itemView).setText((String) row); return; }
                final Uri uri = (Uri) row;
                FrameLayout cell = (FrameLayout) h.itemView;
                ImageView iv = (ImageView) cell.getChildAt(0);
                TextView badge = (TextView) cell.getChildAt(1);
                iv.setTag(uri);
                iv.setContentDescription("사진");
                Bitmap hit = thumbCache.get(uri);
                iv.setImageBitmap(hit);
                if (hit == null) loadThumb(iv, uri);
                boolean on = picked.contains(uri);
                cell.setBackgroundColor(on ? BLUE : 0);
                iv.setScaleX(on ? 0.86f : 1f);
                iv.setScaleY(on ? 0.86f : 1f);
                badge.setText(on ? "✓" : "");
                GradientDrawable dot = round(on ? BLUE : 0x33000000, dp(11));
                dot.setStroke(dp(2), on ? 0xFFFFFFFF : 0xCCFFFFFF);
                badge.setBackground(dot);
                cell.setOnClickListener(v -> {
                    // With nothing selected, a tap opens the editor. The position is looked up in
                    // galleryUris, not in rows, because rows also holds the date headers.
                    if (picked.isEmpty()) {
                        openEditorAt(galleryUris.indexOf(uri));
                    } else {
                        // remove() returns false when the URI was not selected, so one call
                        // toggles the selection.
                        if (!picked.remove(uri)) picked.add(uri);
                        photoAdapter.notifyDataSetChanged();
                        updatePickCount();
                    }
                });
                // A long press always toggles selection, which is the only way to start one, since
                // a plain tap with nothing selected opens the editor.
                cell.setOnLongClickListener(v -> {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (!picked.remove(uri)) picked.add(uri);
                    photoAdapter.notifyDataSetChanged();
                    updatePickCount();
                    return true;
                });
            }
        };
        photoRv.setAdapter(photoAdapter);
        photosView.addView(photoRv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout foot = row(photosView);
        foot.setPadding(dp(12), dp(6), dp(12), dp(14));
        batchBtn = pill(foot, "이 앨범 일괄 보정", this::batchAlbum);
        primary(batchBtn);
    }

    /* ---------- gallery ---------- */

    private boolean hasPhotoAccess() {
        // On API 34 and later, partial access to user-selected photos also counts, so the in-app
        // gallery opens with whatever the user shared.
        if (Build.VERSION.SDK_INT >= 34)
            return checkSelfPermission("android.permission.READ_MEDIA_IMAGES")
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                    == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= 33)
            return checkSelfPermission("android.permission.READ_MEDIA_IMAGES")
                    == PackageManager.PERMISSION_GRANTED;
        return checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 7 is handled by onRequestPermissionsResult, which opens the gallery or falls
     * back to the system picker.
     */
    private void openGallery() {
        if (hasPhotoAccess()) { showGallery(true); return; }
        String[] perms;
        if (Build.VERSION.SDK_INT >= 34)
            perms = new String[] {"android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"};
        else
            perms = new String[] {Build.VERSION.SDK_INT >= 33
                    ? "android.permission.READ_MEDIA_IMAGES"
                    : "android.permission.READ_EXTERNAL_STORAGE"};
        requestPermissions(perms, 7);
    }

    /**
     * Shows either the gallery page or the editor (stage plus action bar), never both. Albums load
     * on first show only, a photo grid that was open stays open, and leaving the gallery refreshes
     * the editor controls.
     */
    private void showGallery(boolean on) {
        galleryMode = on;
        galleryPage.setVisibility(on ? VISIBLE : GONE);
        stage.setVisibility(on ? GONE : VISIBLE);
        actionBar.setVisibility(on ? GONE : VISIBLE);
        if (on && sheetOpen) toggleSheet();
        if (on) {
            if (albums.isEmpty()) loadAlbums();
            if (!photosOpen) {
                albumsView.setVisibility(VISIBLE);
                photosView.setVisibility(GONE);
            }
        } else refresh();
    }

    /**
     * Queries every image newest first and groups it by bucket in one pass. The first row of each
     * bucket, its newest image, becomes the cover, and buckets keep the order of their newest
     * photo. Album is immutable, so each further row replaces the entry with count + 1. Query
     * errors leave the list empty, and the title then says so.
     */
    private void loadAlbums() {
        albumTitle.setText("앨범 · 불러오는 중…");
        worker.execute(() -> {
            LinkedHashMap<String, Album> map = new LinkedHashMap<>();
            try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                if (c != null) while (c.moveToNext()) {
                    String bucket = c.getString(1) == null ? "기타" : c.getString(1);
                    Uri u = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                    Album old = map.get(bucket);
                    map.put(bucket, old == null ? new Album(bucket, u, 1)
                            : new Album(bucket, old.cover, old.count + 1));
                }
            } catch (Exception ignored) { }
            List<Album> list = new ArrayList<>(map.values());
            runOnUiThread(() -> {
                if (closed) return;
                albums.clear();
                int total = 0;
                Uri cover = null;
                for (Album a : list) {
                    total += a.count;
                    if (cover == null) cover = a.cover;
                }
                // The synthetic first entry takes the sum of all counts and the cover of the first
                // bucket, which is the newest image overall.
                if (!list.isEmpty()) albums.add(new Album("전체 사진", cover, total));
                albums.addAll(list);
                albumAdapter.notifyDataSetChanged();
                albumTitle.setText(albums.isEmpty() ? "앨범 · 사진이 없거나 접근 권한이 없습니다" : "앨범");
            });
        });
    }

    /**
     * Clears the grid before the async load, so the previous album's photos are not shown under
     * the new title.
     */
    private void openAlbum(String name) {
        photosOpen = true;
        if (!name.equals(lastAlbum)) { picked.clear(); lastAlbum = name; }
        photosTitle.setText(name);
        albumsView.setVisibility(GONE);
        photosView.setVisibility(VISIBLE);
        galleryUris.clear();
        rows.clear();
        photoAdapter.notifyDataSetChanged();
        updatePickCount();
        loadPhotos(name);
    }

    private void backToAlbums() {
        photosOpen = false;
        photosView.setVisibility(GONE);
        albumsView.setVisibility(VISIBLE);
    }

    /**
     * Sorts by date taken and falls back to date added, which is in seconds. A header row is
     * inserted each time the formatted day changes, so photos on two days give [day1, u1, u2,
     * day2, u3]. galleryUris holds only the photos, for index lookups.
     */
    private void loadPhotos(String album) {
        final String bucket = "전체 사진".equals(album) ? null : album;
        galleryCount.setText("불러오는 중…");
        worker.execute(() -> {
            List<Uri> order = new ArrayList<>();
            List<Object> built = new ArrayList<>();
            String lastDay = null;
            // Created inside the task because SimpleDateFormat is not thread-safe.
            SimpleDateFormat df = new SimpleDateFormat("yyyy. M. d (E)", Locale.KOREA);
            String where = bucket == null ? null : MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
            String[] args = bucket == null ? null : new String[] {bucket};
            try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.DATE_ADDED},
                    where, args,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                if (c != null) while (c.moveToNext()) {
                    long taken = c.isNull(1) ? 0 : c.getLong(1);
                    if (taken <= 0) taken = (c.isNull(2) ? 0 : c.getLong(2)) * 1000L;
                    Uri u = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                    String day = taken > 0 ? df.format(new Date(taken)) : "날짜 없음";
                    if (!day.equals(lastDay)) { built.add(day); lastDay = day; }
                    built.add(u);
                    order.add(u);
                }
            } catch (Exception ignored) { }
            runOnUiThread(() -> {
                if (closed) return;
                galleryUris.clear();
                galleryUris.addAll(order);
                rows.clear();
                rows.addAll(built);
                photoAdapter.notifyDataSetChanged();
                updatePickCount();
                photoRv.scrollToPosition(0);
            });
        });
    }

    /**
     * Loads a thumbnail of about 150 dp on the thumbnail pool and caches it on the UI thread. It
     * is only set if the ImageView's tag still matches, because recycled views may have been
     * rebound. A failed load is not cached, so the next bind tries again.
     */
    private void loadThumb(ImageView holder, Uri uri) {
        thumbLoader.execute(() -> {
            Bitmap b = null;
            try {
                b = getContentResolver().loadThumbnail(uri, new Size(dp(150), dp(150)), null);
            } catch (Exception ignored) { }
            final Bitmap out = b;
            runOnUiThread(() -> {
                if (out == null || closed) return;
                thumbCache.put(uri, out);
                if (uri.equals(holder.getTag())) holder.setImageBitmap(out);
            });
        });
    }

    /**
     * Deselects only when every photo in the album is already selected. Otherwise it selects them
     * all and warns when there are more than 150.
     */
    private void toggleSelectAll() {
        if (!galleryUris.isEmpty() && picked.containsAll(galleryUris)) picked.removeAll(galleryUris);
        else {
            picked.addAll(galleryUris);
            if (galleryUris.size() > 150) Toast.makeText(this,
                    galleryUris.size() + "장 선택 — 일괄 보정에 시간이 걸립니다.",
                    Toast.LENGTH_SHORT).show();
        }
        photoAdapter.notifyDataSetChanged();
        updatePickCount();
    }

    /**
     * Updates the count line, the batch button text and the select-all label from `picked` and
     * galleryUris. The batch button is enabled whenever the album has photos, since an empty
     * selection means the whole album.
     */
    private void updatePickCount() {
        boolean has = !picked.isEmpty();
        galleryCount.setText(has ? picked.size() + "장 선택" : galleryUris.size() + "장 · 누르면 바로 보정, 길게 눌러 선택");
        batchBtn.setText(has ? "선택 " + picked.size() + "장 일괄 보정" : "이 앨범 일괄 보정 (" + galleryUris.size() + ")");
        batchBtn.setEnabled(!galleryUris.isEmpty());
        batchBtn.setAlpha(galleryUris.isEmpty() ? 0.5f : 1f);
        boolean all = !galleryUris.isEmpty() && picked.containsAll(galleryUris);
        selectAll.setText(all ? "선택해제" : "전체선택");
    }

    /**
     * Loads the selection, or the whole album if nothing is selected, into the editor. It does not
     * save: the user adjusts the values and then presses save, which batches the list.
     */
    private void batchAlbum() {
        List<Uri> chosen = picked.isEmpty() ? new ArrayList<>(galleryUris) : new ArrayList<>(picked);
        if (chosen.isEmpty()) return;
        photos.clear();
        photos.addAll(chosen);
        index = 0;
        saved.clear();
        worker.execute(() -> { scans.clear(); cachedUri = null; cachedPhoto = null; });
        strip.album(photos);
        showGallery(false);
        preview.show(null, null, null);
        setMode(2);
        schedulePreview();
        refresh();
        Toast.makeText(this,
                "보정값을 맞춘 뒤 저장을 누르면 " + chosen.size() + "장 일괄 저장됩니다.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * galleryUris.indexOf returns -1 for an unknown URI, and the clamp turns that into index 0.
     */
    private void openEditorAt(int position) {
        if (galleryUris.isEmpty()) return;
        photos.clear();
        photos.addAll(galleryUris);
        index = Math.max(0, Math.min(position, photos.size() - 1));
        saved.clear();
        worker.execute(() -> { scans.clear(); cachedUri = null; cachedPhoto = null; });
        strip.album(photos);
        showGallery(false);
        preview.show(null, null, null);
        setMode(2);
        schedulePreview();
        refresh();
    }

    /**
     * Takes one URI from SEND, EDIT or VIEW (getData first, then EXTRA_STREAM) or a list from
     * SEND_MULTIPLE. It returns false without touching state when none is found, so callers can
     * fall back to the gallery or to an update offer.
     */
    private boolean handleSendIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        if (action == null) return false;
        List<Uri> got = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Uri u = intent.getData();
            if (u == null) u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) got.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) for (Uri u : streams) if (u != null) got.add(u);
        }
        if (got.isEmpty()) return false;
        photos.clear();
        photos.addAll(got);
        index = 0;
        saved.clear();
        worker.execute(() -> { scans.clear(); cachedUri = null; cachedPhoto = null; });
        strip.album(photos);
        showGallery(false);
        preview.show(null, null, null);
        setMode(2);
        schedulePreview();
        refresh();
        return true;
    }

    /**
     * Any one grant is enough, which covers the API 34 case where only the partial-access
     * permission is granted. Refusal falls back to the system picker, which needs no storage
     * permission.
     */
    @Override public void onRequestPermissionsResult(int code, String[] perm, int[] res) {
        super.onRequestPermissionsResult(code, perm, res);
        if (code != 7) return;
        boolean ok = false;
        for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) ok = true;
        if (ok) showGallery(true);
        else {
            Toast.makeText(this,
                    "사진 접근을 허용하면 갤러리에서 고를 수 있어요. 시스템 선택기로 엽니다.",
                    Toast.LENGTH_LONG).show();
            pick();
        }
    }

    /**
     * Back steps from the photo grid to the album list, and from the editor to the gallery when
     * photos are loaded. Only from the album list, or an empty editor, does it go to the default
     * handling.
     */
    @Override public void onBackPressed() {
        if (galleryMode) {
            if (photosOpen) { backToAlbums(); return; }
            super.onBackPressed();
        } else if (!photos.isEmpty()) showGallery(true);
        else super.onBackPressed();
    }

    /**
     * `closed` and `stop` end the batch loop and make every pending UI callback return early. The
     * engine is closed from a task queued on `worker`, so it runs after any task still using the
     * engine. shutdown() lets queued tasks run, and they exit early on `closed`; the other two
     * executors are interrupted.
     */
    @Override protected void onDestroy() {
        closed = true;
        stop = true;
        generation++;
        handler.removeCallbacks(refreshPreview);
        strip.close();
        worker.execute(() -> { if (engine != null) engine.close(); });
        worker.shutdown();
        updateWorker.shutdownNow();
        thumbLoader.shutdownNow();
        super.onDestroy();
    }

    /**
     * An immutable album row. loadAlbums builds a new instance each time the count grows, and
     * `cover` may be null only if a caller passes null.
     */
    static final class Album {
        final String name;
        final Uri cover;
        final int count;
        Album(String name, Uri cover, int count) { this.name = name; this.cover = cover; this.count = count; }
    }
}
