/*
 * Draws one photo fitted into the view and shows the first bitmap alone, the second over it, or
 * the second clipped to the right of a draggable vertical split so both appear side by side.
 * layoutPhoto derives the on-screen photo rectangle from fit scaling, an optional face-centred
 * enlargement and the user's pinch or double-tap zoom and pan. onDraw and onTouchEvent both
 * recompute that rectangle before using it, and clampPan uses it to keep the pan in bounds. A
 * touch either drags the split (reported through Listener) or pans a zoomed photo; with no zoom it
 * ends as a click or a swipe handed to Nav. Nothing is drawn or handled until show supplies a
 * non-null first bitmap.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.mlkit.vision.face.FaceContour;

final class CompareView extends View {
    /**
     * Receives +1 for a swipe left or up and -1 for a swipe right or down, decided on ACTION_UP.
     */
    interface Nav { void onNavigate(int preferredDirection); }

    interface Listener { void moved(float position); }

    Bitmap before;
    Bitmap after;
    /**
     * Supplies the face path and the w/h of the coordinate space that path uses; the derived
     * outline and bounds are rebuilt only when show receives a different scan object.
     */
    PortraitEngine.Scan scan;
    int mode = 2; // 0 원본, 1 보정, 2 비교
    boolean outline;
    boolean focusFace = false;
    Nav nav;
    Listener listener;
    /**
     * A fraction of the on-screen part of the photo, not of the whole bitmap, so the split line
     * stays on screen while zoomed.
     */
    float split = .5f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * photo is the bitmap's destination and may extend past the view; visible is its part inside
     * the view.
     */
    private final RectF photo = new RectF();
    private final RectF visible = new RectF();
    private final RectF faceBounds = new RectF();
    private Path faceOutline;

    private boolean grabbing;
    private boolean movedSplit;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * userZoom stays within 1..4 and is applied about the view centre; the pan in pixels is added
     * after that scaling.
     */
    private float userZoom = 1f;
    private float userPanX;
    private float userPanY;
    private final float density = getResources().getDisplayMetrics().density;
    private int slop;
    private int swipe;
    private ScaleGestureDetector scaleDet;
    private GestureDetector tapDet;

    CompareView(Context c) {
        super(c);
        setBackgroundColor(0xFF101315);
        setContentDescription("사진 미리보기");
        // slop is the movement needed before an ungrabbed horizontal drag moves the split; swipe
        // is the travel needed for navigation instead of a click.
        slop = (int) (6 * density);
        swipe = (int) (48 * density);
        scaleDet = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float before = userZoom;
                userZoom = Math.max(1f, Math.min(4f, userZoom * detector.getScaleFactor()));
                // The ratio comes from the clamped zoom, so once a limit is reached the ratio is 1
                // and the pan is left unchanged. The focus is taken from the view centre, about
                // which layoutPhoto applies the zoom, so the point under the fingers stays there.
                float ratio = userZoom / before;
                float focusX = detector.getFocusX() - getWidth() / 2f;
                float focusY = detector.getFocusY() - getHeight() / 2f;
                userPanX = focusX - (focusX - userPanX) * ratio;
                userPanY = focusY - (focusY - userPanY) * ratio;
                clampPan();
                invalidate();
                return true;
            }
        });
        tapDet = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (userZoom > 1f) {
                    userZoom = 1f;
                    userPanX = userPanY = 0f;
                } else {
                    userZoom = 2.5f;
                    // Keeps the tapped point still: with width 1000 and a tap at x=700, pan = 200
                    // * -1.5 = -300, and layoutPhoto maps 700 to 500 + 200 * 2.5 - 300 = 700.
                    userPanX = (event.getX() - getWidth() / 2f) * (1f - userZoom);
                    userPanY = (event.getY() - getHeight() / 2f) * (1f - userZoom);
                }
                clampPan();
                invalidate();
                return true;
            }
        });
    }

    void show(Bitmap original, Bitmap corrected, PortraitEngine.Scan meta) {
        // Compared by reference: a new original resets zoom and pan, while a new corrected bitmap
        // for the same original keeps them.
        if (before != original) {
            userZoom = 1f;
            userPanX = userPanY = 0f;
        }
        this.before = original;
        this.after = corrected;
        if (scan != meta) {
            scan = meta;
            // Without a valid scan the outline is null and faceBounds stays empty, which also
            // turns off focusFace cropping in layoutPhoto.
            faceOutline = scan != null && scan.valid() ? PortraitEngine.path(scan.face, FaceContour.FACE) : null;
            faceBounds.setEmpty();
            if (faceOutline != null) faceOutline.computeBounds(faceBounds, true);
        }
        invalidate();
    }

    void position(float value) {
        // The listener is notified on every call, even when the clamped value is unchanged.
        split = Math.max(0f, Math.min(1f, value));
        invalidate();
        if (listener != null) listener.moved(split);
    }

    private void layoutPhoto() {
        // Fit scale: a 4000x3000 bitmap in a 1080x1920 view gives min(0.27, 0.64) = 0.27, a
        // 1080x810 photo with top at 555.
        float scale = Math.min(getWidth() / (float) before.getWidth(), getHeight() / (float) before.getHeight());
        float width = before.getWidth() * scale;
        float height = before.getHeight() * scale;
        photo.set((getWidth() - width) / 2, (getHeight() - height) / 2,
            (getWidth() + width) / 2, (getHeight() + height) / 2);
        // Face bounds are in scan units and are converted to bitmap pixels; the new scale makes
        // the face about 1/2.35 of the view width or 1/1.90 of its height, whichever is smaller,
        // but never below the fit scale.
        if (focusFace && !faceBounds.isEmpty() && getWidth() > 0 && getHeight() > 0) {
            float faceWidth = before.getWidth() * faceBounds.width() / scan.w;
            float faceHeight = before.getHeight() * faceBounds.height() / scan.h;
            scale = Math.max(scale, Math.min(
                getWidth() / (faceWidth * 2.35f), getHeight() / (faceHeight * 1.90f)));
            width = before.getWidth() * scale;
            height = before.getHeight() * scale;
            float faceX = faceBounds.centerX() * width / scan.w;
            float faceY = faceBounds.centerY() * height / scan.h;
            // A photo wider than the view is centred on the face and clamped so no empty margin
            // appears; vertically the face goes to 47% of the height.
            float left = width <= getWidth()
                ? (getWidth() - width) / 2f
                : Math.max(getWidth() - width, Math.min(0f, getWidth() / 2f - faceX));
            float top = height <= getHeight()
                ? (getHeight() - height) / 2f
                : Math.max(getHeight() - height, Math.min(0f, getHeight() * .47f - faceY));
            photo.set(left, top, left + width, top + height);
        }
        // The user's zoom applies on top of the fit or face layout and is skipped when it is the
        // identity.
        if (userZoom != 1f || userPanX != 0f || userPanY != 0f) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float left = centerX + (photo.left - centerX) * userZoom + userPanX;
            float top = centerY + (photo.top - centerY) * userZoom + userPanY;
            photo.set(left, top, left + photo.width() * userZoom, top + photo.height() * userZoom);
        }
        visible.set(photo);
        visible.intersect(0, 0, getWidth(), getHeight());
    }

    /**
     * Relayouts, then shifts the pan so that a photo larger than the view covers it edge to edge
     * and a smaller one is centred; for example, left = 120 on a wide photo lowers userPanX by
     * 120.
     */
    private void clampPan() {
        if (before == null) return;
        layoutPhoto();
        if (photo.width() >= getWidth()) {
            if (photo.left > 0) userPanX -= photo.left;
            if (photo.right < getWidth()) userPanX += getWidth() - photo.right;
        } else {
            userPanX -= photo.centerX() - getWidth() / 2f;
        }
        if (photo.height() >= getHeight()) {
            if (photo.top > 0) userPanY -= photo.top;
            if (photo.bottom < getHeight()) userPanY += getHeight() - photo.bottom;
        } else {
            userPanY -= photo.centerY() - getHeight() / 2f;
        }
    }

    /**
     * The pill is the text width plus 8dp on each side and 24dp tall; the paint's style, size and
     * typeface stay changed for later drawing.
     */
    private void badge(Canvas canvas, String mark, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(12 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float width = paint.measureText(mark) + 16 * density;
        paint.setColor(0xD923272B);
        canvas.drawRoundRect(x, y, x + width, y + 24 * density, 8 * density, 8 * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(mark, x + 8 * density, y + 16 * density, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (before == null) return;
        layoutPhoto();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(before, null, photo, paint);
        // Uses the same formula as onTouchEvent, so the drawn line and the grab zone agree.
        float splitX = visible.left + split * visible.width();

        if (mode != 0 && after != null) {
            canvas.save();
            // In compare mode the original shows left of the split and the corrected bitmap right
            // of it; mode 1 covers the photo completely.
            if (mode == 2) canvas.clipRect(splitX, photo.top, photo.right, photo.bottom);
            canvas.drawBitmap(after, null, photo, paint);
            canvas.restore();
        }
        if (outline && faceOutline != null) {
            canvas.save();
            // Maps the canvas into scan coordinates so the path needs no conversion; the stroke is
            // divided by that scale to stay 1.5dp on screen, e.g. scan.w 1000 on a 500px photo
            // doubles it before the 0.5 scale.
            canvas.translate(photo.left, photo.top);
            canvas.scale(photo.width() / scan.w, photo.height() / scan.h);
            paint.setColor(0xFF99E8C8);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 1.5f * scan.w / photo.width());
            canvas.drawPath(faceOutline, paint);
            canvas.restore();
        }
        // Outside compare mode a single badge names what is shown, and it reads 원본 whenever no
        // corrected bitmap exists, whatever the mode.
        if (mode != 2 || after == null) {
            badge(canvas, after != null && mode == 1 ? "보정" : "원본",
                visible.left + 5 * density, visible.top + 5 * density);
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFCC69);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(splitX, visible.top, splitX, visible.bottom, paint);
        float handleY = visible.top + visible.height() * .67f;
        // Clamped 17dp from the view edges so the 16dp-radius handle is never cut off.
        float handleX = Math.max(17 * density, Math.min(getWidth() - 17 * density, splitX));
        canvas.drawCircle(handleX, handleY, 16 * density, paint);
        paint.setColor(0xFF332B23);
        canvas.drawCircle(handleX, handleY, 14 * density, paint);
        paint.setColor(0xFFFFD996);
        paint.setStrokeWidth(1.8f * density);
        // Draws one chevron on each side of the handle, each pointing outward.
        for (int sign : new int[] { -1, 1 }) {
            float arrow = handleX + sign * 9 * density;
            float back = handleX + sign * 4 * density;
            canvas.drawLine(back, handleY - 5 * density, arrow, handleY, paint);
            canvas.drawLine(arrow, handleY, back, handleY + 5 * density, paint);
        }
        // A side badge is drawn only with more than 53dp of room, so it never overlaps the split
        // line.
        if (splitX - visible.left > 53 * density) badge(canvas, "원본", visible.left + 5 * density, visible.top + 5 * density);
        if (visible.right - splitX > 53 * density) badge(canvas, "보정", visible.right - 48 * density, visible.top + 5 * density);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (before == null) return super.onTouchEvent(event);
        // Both detectors see every event first; while a pinch is in progress, split dragging and
        // swipe handling are cancelled.
        scaleDet.onTouchEvent(event);
        tapDet.onTouchEvent(event);
        layoutPhoto();
        if (scaleDet.isInProgress()) {
            movedSplit = grabbing = false;
            return true;
        }
        float splitX = visible.left + split * visible.width();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                movedSplit = false;
                // Grabs only within 30dp of the split in compare mode; the parent is told not to
                // intercept so an enclosing scroller cannot take the gesture.
                grabbing = mode == 2 && after != null && Math.abs(lastX - splitX) < 30 * density;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grabbing) {
                    if (visible.width() > 0) position((event.getX() - visible.left) / visible.width());
                    return true;
                }
                // The 1.001 margin ignores rounding near zoom 1; with several pointers only the
                // last position is updated, so the pan does not jump when fingers lift.
                if (userZoom > 1.001f) {
                    if (event.getPointerCount() == 1) {
                        userPanX += event.getX() - lastX;
                        userPanY += event.getY() - lastY;
                        lastX = event.getX();
                        lastY = event.getY();
                        clampPan();
                        invalidate();
                    } else { lastX = event.getX(); lastY = event.getY(); }
                    return true;
                }
                if (mode == 2 && after != null) {
                    float dx = event.getX() - downX, dy = event.getY() - downY;
                    // Once a drag is mostly horizontal and past slop, the split keeps following
                    // even if the drag turns vertical.
                    if (movedSplit || (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy))) {
                        movedSplit = true;
                        if (visible.width() > 0) position((event.getX() - visible.left) / visible.width());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // A drag ends with no click or navigation; movedSplit is cleared on the next
                // ACTION_DOWN.
                if (grabbing || movedSplit) { grabbing = false; return true; }
                if (userZoom > 1.001f) return true;
                float dx = event.getX() - downX, dy = event.getY() - downY;
                // Example: dx = -120 and dy = 30 exceeds 48dp of travel, horizontal dominates, dx
                // < 0, so onNavigate(1).
                if (Math.max(Math.abs(dx), Math.abs(dy)) < swipe) performClick();
                else if (nav != null)
                    nav.onNavigate(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 1 : -1) : (dy < 0 ? 1 : -1));
                return true;
            case MotionEvent.ACTION_CANCEL:
                grabbing = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Resets the pan reference whenever the pointer count changes, to a finger that
                // stays down: when the first one lifts, the second becomes the first.
                int stays = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays); lastY = event.getY(stays); return true;
        }
        return super.onTouchEvent(event);
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
