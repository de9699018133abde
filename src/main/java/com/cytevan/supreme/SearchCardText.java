/*
 * Draws a search-result title as a name line, with an optional smaller line beneath it that holds
 * a category and a right-aligned ordinal. Each line scrolls like a marquee while the view is
 * selected. setContext splits the detail string, and clearContext falls back to the plain text.
 * Both of these, like text and selection changes, drop the cached layouts so that onDraw rebuilds
 * them. onDraw also rebuilds when the text size or color changes, and keeps posting redraws every
 * 40 ms while selected text overflows.
 */
package com.cytevan.supreme;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public final class SearchCardText extends TextView {
    private String name = "";
    private String category = "";
    private String number = "";
    private boolean contextVisible;
    private StaticLayout first;
    private StaticLayout second;
    private StaticLayout ordinal;
    private long started;
    private float size = -1;
    private int color;

    public SearchCardText(Context context) { super(context); }
    public SearchCardText(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setContext(String rowName, String detail) {
        name = rowName;
        // The ordinal starts at the "#" of the last "  · #" separator, so "Drama  ·  #3" gives
        // category "Drama" and number "#3". Without a separator, the whole detail is the category
        // and no ordinal is drawn.
        int separator = detail.lastIndexOf("  \u00b7  #");
        category = separator < 0 ? detail : detail.substring(0, separator);
        number = separator < 0 ? "" : detail.substring(separator + 5);
        contextVisible = true;
        // setText also runs onTextChanged, which clears the layouts and restarts the marquee clock
        // again.
        setText(rowName + "\n" + detail);
        first = null;
        second = null;
        started = SystemClock.uptimeMillis();
        invalidate();
    }

    public void clearContext() {
        contextVisible = false;
        first = null;
        second = null;
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        first = null;
        second = null;
        started = SystemClock.uptimeMillis();
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Compares before calling super so the marquee restarts only when the selection really
        // changes, not on repeated calls with the same value.
        boolean changed = isSelected != isSelected();
        super.setSelected(isSelected);
        if (changed) {
            started = SystemClock.uptimeMillis();
            first = null;
            second = null;
            invalidate();
        }
    }

    private StaticLayout line(String value, float textSize, int textColor) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // Sizes the layout to the measured text plus 2 px, at least 1, so the text never wraps and
        // any excess width is left for travel to scroll.
        int width = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(value, paint)) + 2);
        return new StaticLayout(value, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }

    // Marquee offset: pause, scroll forward, pause, scroll back.
    private float travel(StaticLayout value, float width) {
        // Speed is 22 dp per second. With 110 px of overflow at density 2, pass is 2500 ms and the
        // cycle is 2 × 2500 + 2600 = 7600 ms, with 1300 ms paused at each end. Text that fits
        // returns 0 and never scrolls.
        float overflow = Math.max(0f, value.getWidth() - width);
        if (overflow == 0f) return 0f;
        float pass = overflow / (22f * getResources().getDisplayMetrics().density) * 1000f;
        float total = 2f * pass + 2600f;
        float time = (SystemClock.uptimeMillis() - started) % total;
        float distance;
        if (time < 1300f) {
            distance = 0f;
        } else if (time < 1300f + pass) {
            distance = overflow * ((time - 1300f) / pass);
        } else if (time < 2600f + pass) {
            distance = overflow;
        } else {
            distance = overflow * (1f - ((time - 2600f - pass) / pass));
        }
        // Unselected rows sit at the start position. For right-to-left text that start is the full
        // overflow, so the beginning of the line stays visible.
        if (!isSelected()) distance = 0f;
        return value.getParagraphDirection(0) < 0 ? overflow - distance : distance;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textColor = getCurrentTextColor();
        float textSize = getTextSize();
        // Layouts are rebuilt lazily here, after any clear or when the inherited text size or
        // color has changed since the last build.
        if (first == null || size != textSize || color != textColor) {
            size = textSize;
            color = textColor;
            // Selected rows draw the category and ordinal in the text color; unselected rows use a
            // fixed light accent instead.
            int accent = isSelected() ? textColor : 0xFFDCE8F3;
            first = line(contextVisible ? name : getText().toString(), size * .90f, textColor);
            second = contextVisible ? line(category, size * .72f, accent) : null;
            ordinal = contextVisible && !number.isEmpty() ? line(number, size * .72f, accent) : null;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The layouts are still built above even when the view has no usable width yet.
        if (width <= 0f) return;
        float height = first.getHeight() + (second == null ? 0 : second.getHeight());
        // Centers the one or two lines vertically, but never places them above the top padding.
        float y = Math.max(getPaddingTop(), (getHeight() - height) / 2f);
        int count = canvas.save();
        canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
        canvas.translate(getPaddingLeft() - travel(first, width), y);
        first.draw(canvas);
        canvas.restoreToCount(count);
        // The category area is narrowed by the ordinal's width plus a 6 dp gap so the two never
        // overlap.
        float contextWidth = width - (ordinal == null ? 0f : ordinal.getWidth() + 6f * getResources().getDisplayMetrics().density);
        if (second != null) {
            count = canvas.save();
            canvas.clipRect(getPaddingLeft(), 0, getPaddingLeft() + contextWidth, getHeight());
            canvas.translate(getPaddingLeft() - travel(second, contextWidth), y + first.getHeight());
            second.draw(canvas);
            canvas.restoreToCount(count);
        }
        if (ordinal != null) {
            count = canvas.save();
            canvas.translate(getWidth() - getPaddingRight() - ordinal.getWidth(), y + first.getHeight());
            ordinal.draw(canvas);
            canvas.restoreToCount(count);
        }
        // Keeps animating only while the view is selected, shown, and has a line wider than its
        // area; otherwise no further frames are scheduled.
        if (isSelected() && isShown() && (first.getWidth() > width || second != null && second.getWidth() > contextWidth)) {
            postInvalidateDelayed(40);
        }
    }
}
