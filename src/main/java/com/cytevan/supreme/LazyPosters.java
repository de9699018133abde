/*
 * Defers poster loading until each ImageView is on or near the screen. load queues a request and,
 * the first time, registers scroll and global-layout listeners on the window's decor view. Every
 * such event calls schedule, which posts at most one drain pass 50ms later. drain drops requests
 * whose view was collected or whose generation is no longer alive, leaves unmeasured or detached
 * views queued, and fetches the visible ones. After close the object accepts no more work, because
 * closed is never reset.
 */
package com.cytevan.supreme;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/** Defers poster loading until the image is on or near the screen. */
final class LazyPosters implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Holds the view weakly so a queued request does not keep it alive. The generation is checked
     * against activity.alive before fetching.
     */
    static final class Request {
        final WeakReference<ImageView> image;
        final String url;
        final int generation;
        Request(ImageView image, String url, int generation) {
            this.image = new WeakReference<>(image);
            this.url = url;
            this.generation = generation;
        }
    }

    final StremioActivity activity;
    final ArrayList<Request> pending = new ArrayList<>();
    /**
     * queued is true while a drain is posted, so a burst of scroll events results in one pass.
     */
    boolean registered, queued, closed;
    View decor;
    final Runnable drain = new Runnable() {
        @Override public void run() {
            queued = false;
            if (closed) return;
            // Bounds come from the display metrics, not the window or a scrolling parent.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            int[] location = new int[2];
            Iterator<Request> iterator = pending.iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next();
                ImageView image = request.image.get();
                if (image == null || !activity.alive(request.generation)) {
                    iterator.remove();
                    continue;
                }
                // Detached or not-yet-measured images stay queued for a later pass.
                if (!image.isAttachedToWindow() || image.getWidth() == 0) continue;
                image.getLocationOnScreen(location);
                // Images within a small margin around the screen count as visible.
                boolean visible = location[0] + image.getWidth() * 2 >= 0
                    && location[0] <= width + image.getWidth()
                    && location[1] + image.getHeight() >= 0
                    && location[1] <= height + image.getHeight();
                // The left margin is two image widths, the others one. For example, a 200px-wide
                // image at x = -400 gives -400 + 400 = 0 and counts, while x = -401 does not.
                if (visible) {
                    iterator.remove();
                    // The request is removed before fetching, so each one is fetched at most once.
                    activity.fetchPoster(image, request.url, request.generation);
                }
            }
        }
    };

    LazyPosters(StremioActivity activity) {
        this.activity = activity;
    }

    void load(ImageView image, String url, int generation) {
        if (closed) return;
        pending.add(new Request(image, url, generation));
        if (!registered) {
            decor = activity.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnScrollChangedListener(this);
            decor.getViewTreeObserver().addOnGlobalLayoutListener(this);
            registered = true;
        }
        // Even a request added while the listeners were already registered triggers a pass, so an
        // already visible image loads without waiting for a scroll.
        schedule();
    }

    void schedule() {
        if (!closed && !queued) {
            queued = true;
            activity.ui.postDelayed(drain, 50);
        }
    }

    @Override public void onGlobalLayout() { schedule(); }
    @Override public void onScrollChanged() { schedule(); }

    void close() {
        closed = true;
        pending.clear();
        activity.ui.removeCallbacks(drain);
        // Removing listeners from a dead ViewTreeObserver throws IllegalStateException, hence the
        // isAlive check.
        if (registered && decor.getViewTreeObserver().isAlive()) {
            decor.getViewTreeObserver().removeOnScrollChangedListener(this);
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
