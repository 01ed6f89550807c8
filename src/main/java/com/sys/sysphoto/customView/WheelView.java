/*
 * A ScrollView holding a vertical LinearLayout with one TextView per padded item. On finger lift,
 * onTouchEvent saves scrollY and posts scrollerTask. The task re-posts itself every 50 ms until
 * two readings match, then snaps to the nearest row and notifies the listener. onScrollChanged
 * recolours the rows so the middle one is black and the rest light grey. itemHeight, taken from
 * the first row created, drives the snapping, the colouring and the fixed height. setOffset must
 * precede setItems.
 */
package com.sys.sysphoto.customView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下各留offset个空行，停止滚动时对齐到最近的一项并回调onSelected
 */
public class WheelView extends ScrollView {

    /**
     * selectedIndex包含顶部的offset个空行，第一项为offset
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }

    /**
     * Milliseconds between scroll checks; scrolling counts as stopped once two checks this far
     * apart read the same scrollY.
     */
    private static final int CHECK_DELAY = 50;

    private LinearLayout views;
    private List<String> items = new ArrayList<>();
    private int offset = 1;
    /**
     * Zero until the first row is created; measured once with unspecified specs and reused for all
     * rows, which are assumed equal in height.
     */
    private int itemHeight;
    private int selectedIndex = 1;
    private int initialY;
    private Runnable scrollerTask;
    private OnWheelViewListener onWheelViewListener;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);

        scrollerTask = new Runnable() {
            @Override
            public void run() {
                int newY = getScrollY();
                // Still moving: record the new position and check again later.
                if (initialY != newY) {
                    initialY = newY;
                    postDelayed(scrollerTask, CHECK_DELAY);
                    return;
                }
                // Avoids dividing by zero when no rows exist yet.
                if (itemHeight == 0) {
                    return;
                }
                // 滚动已停止，对齐到最近的一项
                int remainder = newY % itemHeight;
                int divided = newY / itemHeight;
                // e.g. itemHeight 60 and scrollY 100: remainder 40 exceeds 30, so divided becomes
                // 2, selectedIndex becomes 2 + offset, and the view scrolls to 120.
                if (remainder > itemHeight / 2) {
                    divided++;
                }
                selectedIndex = divided + offset;
                if (remainder != 0) {
                    // The snap fires onScrollChanged but no touch event, so it does not post the
                    // task again.
                    smoothScrollTo(0, divided * itemHeight);
                }
                // Guards items.get against an index past the end of the padded list.
                if (onWheelViewListener != null && selectedIndex < items.size()) {
                    onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
                }
            }
        };
    }

    public void setOffset(int offset) {
        // Call before setItems: offset sets the padding count, the index base and the measured
        // height.
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        // Builds a fresh list, e.g. offset 1 and ["a","b"] give ["", "a", "b", ""].
        items = new ArrayList<>();
        for (int i = 0; i < offset; i++) {
            items.add("");
        }
        items.addAll(list);
        for (int i = 0; i < offset; i++) {
            items.add("");
        }

        views.removeAllViews();
        for (String item : items) {
            views.addView(createView(item));
        }
        // Resets to the first real item at scroll 0; the listener is not called for this.
        selectedIndex = offset;
        scrollTo(0, 0);
        // Colours row offset, the first real item, black.
        refreshItemView(0);
        // Requests a new measure so onMeasure can apply the height from the now-known itemHeight.
        requestLayout();
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    private TextView createView(String item) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(item);
        tv.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tv.setPadding(padding, padding, padding, padding);
        if (itemHeight == 0) {
            tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = tv.getMeasuredHeight();
        }
        return tv;
    }

    private void refreshItemView(int y) {
        if (itemHeight == 0) {
            return;
        }
        // Same rounding as the snap: the row within half a row of y, shifted by offset, is the
        // middle one.
        int position = y / itemHeight + offset;
        if (y % itemHeight > itemHeight / 2) {
            position++;
        }
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == position ? Color.BLACK : Color.LTGRAY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度固定为offset * 2 + 1行
        if (itemHeight > 0) {
            // e.g. offset 1 and itemHeight 60 give exactly 180 px, three rows; before itemHeight
            // is known the parent's spec passes through unchanged.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        refreshItemView(t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            initialY = getScrollY();
            // Only ACTION_UP starts checking; a fling after the lift is followed because the task
            // keeps re-posting while scrollY changes.
            postDelayed(scrollerTask, CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }
}
