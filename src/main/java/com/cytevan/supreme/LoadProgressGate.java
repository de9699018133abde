/*
 * Stands in for a GIF view in layouts: it stays GONE, holds no image and draws nothing. Any
 * request to show it, or an ancestor becoming visible, attaches the LoadProgress card to the host
 * Activity instead. The host is found by unwrapping ContextWrapper layers. Several screens are
 * excluded, and Home qualifies only while reloading. Attaching to a window also hands the host to
 * PlaylistVpnHelper.
 */
package com.cytevan.supreme;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.fenvozo.livestore.activities.ChangePlaylistActivity;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.activities.SettingActivity;

import pl.droidsonroids.gif.GifImageView;

/**
 * Neutralized GIF overlay that shows the in-app progress card instead.
 *
 * <p>Extends pl.droidsonroids.gif.GifImageView but never holds an image,
 * never draws and always stays GONE. Its visibility hooks drive the
 * progress card ({@link LoadProgress}):
 *   - {@link #setVisibility(int)} override: when something shows the GIF
 *     overlay the card appears instead (the GIF never actually shows).
 *   - {@link #onVisibilityChanged(View, int)} override: when an ancestor
 *     becomes visible the card appears instead.
 * </p>
 *
 * <p>When attached to a window it also attaches {@link PlaylistVpnHelper}
 * to the host activity.</p>
 */
public class LoadProgressGate extends GifImageView {

    public LoadProgressGate(Context context) { super(context); neutralize(); }
    public LoadProgressGate(Context context, AttributeSet attrs) { super(context, attrs); neutralize(); }
    public LoadProgressGate(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); neutralize(); }

    /**
     * Called by every constructor after super has run, so an image set from XML attributes is
     * dropped too.
     */
    private void neutralize() {
        /* RUNTIME neutralization only:
         *  (a) GONE;
         *  (b) setImageDrawable(null) - drops any image;
         *  (c) onDraw/draw = NO-OP, so even if the view is drawn it draws NOTHING. */
        setImageDrawable(null);
        super.setVisibility(View.GONE);
    }

    @Override
    public void setImageDrawable(Drawable dr) {
        // The drawable passed in is discarded; the view always holds null.
        super.setImageDrawable(null); // drop every handle
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageDrawable(null);
    }

    /**
     * Overriding draw skips the whole pass, background included, not just the content.
     */
    @Override
    public void draw(Canvas canvas) {}

    @Override
    public void onDraw(Canvas canvas) {}

    /**
     * Any attempt to show the GIF overlay shows the card instead. The GIF
     * is forced GONE on every call so it never appears even if
     * code calls {@code setVisibility(VISIBLE)} directly.
     */
    @Override
    public void setVisibility(int visibility) {
        // GONE is applied first, so the view never becomes visible whatever the argument.
        // INVISIBLE or GONE requests show no card.
        super.setVisibility(View.GONE);
        if (visibility == View.VISIBLE) showCard();
    }

    /**
     * When another view in the tree (an ancestor) becomes visible, shows the
     * card and keeps this view GONE.
     */
    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Changes to this view itself are ignored, so the GONE set here and in setVisibility never
        // feeds back into showCard.
        if (visibility == View.VISIBLE && changed != this) {
            showCard();
            super.setVisibility(View.GONE);
        }
    }

    private void showCard() {
        Activity a = hostActivity();
        if (a == null) return;
        // Screens that never get the progress card.
        if (a instanceof StartupPlaylistActivity) return;
        if (a instanceof ChangePlaylistActivity) return;
        if (a instanceof VpnActivity) return;
        if (a instanceof SportsHubActivity) return;
        if (a instanceof LiveActivity) return;
        if (a instanceof SettingActivity) return;
        // Home gets the card only while reloading and not clearing its overlay on resume.
        if (a instanceof HomeActivity && (HomeActivity.clearOverlayOnResume || !HomeActivity.reloading)) return;
        LoadProgress.attach(a);
    }

    private Activity hostActivity() {
        Context c = getContext();
        // Walks base contexts until it reaches an Activity or a non-wrapper; an application
        // context yields null.
        while (c != null && !(c instanceof Activity)) {
            c = (c instanceof ContextWrapper) ? ((ContextWrapper) c).getBaseContext() : null;
        }
        return (Activity) c;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Activity a = hostActivity();
        // Runs on every attach to a window, so re-adding the view attaches the helper again.
        if (a != null) PlaylistVpnHelper.attach(a);
    }
}
