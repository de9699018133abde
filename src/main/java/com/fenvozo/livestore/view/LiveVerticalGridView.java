package com.fenvozo.livestore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leanback vertical grid used for the playlist, category and channel lists. It remembers the last
 * selected row in {@link #lastSelectedPosition}, can wrap around at the ends (setLoop) and can re-align its rows to
 * the top after being shown (scheduleTopFill).
 */
public class LiveVerticalGridView extends VerticalGridView {
    /** Last selected adapter position, -1 before anything was selected. */
    public int lastSelectedPosition = -1;
    private boolean loop;
    private final OnChildViewHolderSelectedListener tracker = new OnChildViewHolderSelectedListener() {
        @Override
        public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
            if (position >= 0) lastSelectedPosition = position;
        }
    };
    private final Runnable topFill = () -> {
        RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int position = getSelectedPosition();
        if (position < 0 || position >= adapter.getItemCount()) position = Math.max(0, Math.min(lastSelectedPosition, adapter.getItemCount() - 1));
        // Re-selecting after the grid has its size lays the rows out from the top edge again.
        setSelectedPosition(position);
        requestLayout();
    };

    public LiveVerticalGridView(Context context) {
        super(context);
        addOnChildViewHolderSelectedListener(tracker);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnChildViewHolderSelectedListener(tracker);
    }

    public LiveVerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnChildViewHolderSelectedListener(tracker);
    }

    /** Leanback drops every listener here, so the position tracker is added back. */
    @Override
    public void setOnChildViewHolderSelectedListener(OnChildViewHolderSelectedListener listener) {
        super.setOnChildViewHolderSelectedListener(listener);
        // Null while a superclass constructor runs, before this class's fields exist.
        if (tracker == null) return;
        removeOnChildViewHolderSelectedListener(tracker);
        addOnChildViewHolderSelectedListener(tracker);
    }

    /** With loop on, Down on the last row goes to the first and Up on the first to the last. */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Queues one re-alignment for the next frame, for a grid that was just made visible (it may
     * have been laid out while hidden). Repeated calls before it runs collapse into one.
     */
    public void scheduleTopFill() {
        removeCallbacks(topFill);
        post(topFill);
    }

    /** Selects and scrolls to the given playlist position and remembers it in {@link #lastSelectedPosition}. */
    public void movePlaylist(int position) {
        RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) return;
        lastSelectedPosition = position;
        setSelectedPosition(position);
        scrollToPosition(position);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        RecyclerView.Adapter<?> adapter = getAdapter();
        if (loop && adapter != null && adapter.getItemCount() > 1 && event.getAction() == KeyEvent.ACTION_DOWN) {
            int last = adapter.getItemCount() - 1;
            int position = getSelectedPosition();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && position == last) {
                setSelectedPosition(0);
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                setSelectedPosition(last);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
