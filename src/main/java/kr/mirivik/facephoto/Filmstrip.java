/*
 * Shows a horizontal row of fixed-size thumbnail tiles, one per album Uri, outlines the selected
 * tile, and loads thumbnails only for tiles near the scrolled window. album rebuilds the tiles and
 * bumps epoch. visible runs after layout, on scroll and after selection, filling a tile from the
 * LRU cache or queueing a load on the single background thread. The load result is posted back and
 * dropped if the album changed or close was called. A tile tap only calls the Selection callback,
 * and select(int) does the highlighting and scrolling.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Filmstrip extends HorizontalScrollView {
    interface Selection { void select(int index); }

    final List<Uri> album = new ArrayList<>();
    final Selection selection;
    final LinearLayout tiles;
    /**
     * One worker, so loads run one at a time in request order; queued stops a Uri from being
     * loaded twice while it is pending.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    final Set<Uri> queued = new HashSet<>();
    /**
     * With LruCache's default sizing each entry counts as one, so up to 72 bitmaps are kept.
     */
    final LruCache<Uri, Bitmap> cache = new LruCache<>(72);

    /**
     * Bumped for each new album; background results captured under an older value are discarded.
     */
    int epoch;
    int selected = -1;
    boolean closed;

    Filmstrip(Context context, Selection callback) {
        super(context);
        selection = callback;
        setHorizontalScrollBarEnabled(false);
        tiles = new LinearLayout(context);
        addView(tiles);
        setFillViewport(false);
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void album(List<Uri> photos) {
        epoch++;
        album.clear();
        album.addAll(photos);
        queued.clear();
        tiles.removeAllViews();
        selected = -1;
        for (int i = 0; i < album.size(); i++) {
            ImageView tile = new ImageView(getContext());
            tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.setContentDescription((i + 1) + "번째 사진");
            int index = i;
            // Captures this tile's index; the tap only notifies the callback, and the outline
            // changes only when select(int) is called.
            tile.setOnClickListener(view -> selection.select(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(58), dp(48));
            params.setMargins(0, dp(3), dp(6), 0);
            tiles.addView(tile, params);
            style(i, false);
        }
        // Posted so it runs after layout, when the width is non-zero and the tiles exist.
        post(this::visible);
    }

    void select(int index) {
        // Out-of-range and already-selected indexes are ignored, so repeated calls do not restyle
        // or scroll.
        if (index < 0 || index >= album.size() || index == selected) return;
        if (selected >= 0) style(selected, false);
        selected = index;
        style(index, true);
        post(() -> {
            if (selected < 0) return;
            View tile = tiles.getChildAt(selected);
            // Scrolls only when the tile is partly off-screen, placing it near the centre, then
            // loads the newly visible tiles.
            if (tile.getLeft() < getScrollX() || tile.getRight() > getScrollX() + getWidth())
                scrollTo(tile.getLeft() - getWidth() / 2 + tile.getWidth() / 2, 0);
            visible();
        });
    }

    void style(int index, boolean active) {
        View tile = tiles.getChildAt(index);
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(dp(5));
        border.setColor(0xFF263047);
        // The active tile gets a 3dp stroke instead of 1dp, on a fresh drawable each call.
        border.setStroke(dp(active ? 3 : 1), active ? 0xFFF06B68 : 0xFF3A4354);
        tile.setBackground(border);
        tile.setPadding(dp(3), dp(3), dp(3), dp(3));
        tile.setClipToOutline(true);
        tile.setSelected(active);
    }

    @Override protected void onScrollChanged(int horizontal, int vertical, int oldHorizontal, int oldVertical) {
        super.onScrollChanged(horizontal, vertical, oldHorizontal, oldVertical);
        visible();
    }

    void visible() {
        if (closed || getWidth() == 0) return;
        // Assumes a 64dp step per tile (58dp wide plus 6dp margin) and widens the range by one
        // tile before and about three after; at density 1, scrollX 640 and width 320 give tiles
        // 9..17.
        int first = Math.max(0, getScrollX() / dp(64) - 1);
        int last = Math.min(album.size(), (getScrollX() + getWidth()) / dp(64) + 3);
        for (int i = first; i < last; i++) {
            ImageView tile = (ImageView) tiles.getChildAt(i);
            Uri uri = album.get(i);
            if (tile.getDrawable() != null) continue;
            Bitmap hit = cache.get(uri);
            if (hit != null) {
                tile.setImageBitmap(hit);
                continue;
            }
            // Skips a Uri whose load is already pending.
            if (!queued.add(uri)) continue;
            // Records the album generation this load belongs to.
            int albumEpoch = epoch;
            loader.execute(() -> {
                Bitmap thumbnail = null;
                try {
                    // Requests a 78dp thumbnail and falls back to a full decode whose longest side
                    // is cut to 154px without upscaling; 4000x3000 gives 154x116, and each side is
                    // at least 1. A double failure leaves null.
                    thumbnail = getContext().getContentResolver().loadThumbnail(
                        uri, new Size(dp(78), dp(78)), null);
                } catch (Exception ignored) {
                    try {
                        thumbnail = ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(getContext().getContentResolver(), uri),
                            (decoder, info, source) -> {
                                int width = info.getSize().getWidth(), height = info.getSize().getHeight();
                                float ratio = Math.min(1f, 154f / Math.max(width, height));
                                decoder.setTargetSize(Math.max(1, Math.round(width * ratio)),
                                    Math.max(1, Math.round(height * ratio)));
                            });
                    } catch (Exception alsoIgnored) {
                    }
                }
                Bitmap loaded = thumbnail;
                post(() -> {
                    // Runs on the UI thread; the queued entry is cleared even after a failure, so
                    // a null result is retried on the next visible pass.
                    if (closed || albumEpoch != epoch) return;
                    queued.remove(uri);
                    if (loaded != null) {
                        cache.put(uri, loaded);
                        tile.setImageBitmap(loaded);
                    }
                });
            });
        }
    }

    /**
     * After this visible does nothing and posted results are ignored; shutdownNow also drops loads
     * still waiting in the queue.
     */
    void close() {
        closed = true;
        loader.shutdownNow();
    }
}
