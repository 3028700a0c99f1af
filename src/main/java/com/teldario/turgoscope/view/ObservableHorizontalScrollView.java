/*
 * Forwards every horizontal offset change to an optional scrolling listener and detects the end of
 * a scroll by polling. startScrollerTask records the offset, then a runnable compares it
 * CHECK_DELAY milliseconds later and repeats until two readings match. The caller has to call
 * startScrollerTask itself; without it no stop event is sent.
 */
package com.teldario.turgoscope.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

// Reports the scroll offset while scrolling and once the scroll has stopped.
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * Polling interval in milliseconds between two offset readings.
     */
    private static final int CHECK_DELAY = 100;

    private OnScrollStopListner onScrollStopListner;
    private OnScrollingListner onScrollingListner;
    /**
     * Offset from the previous poll, shared between startScrollerTask and the runnable on the UI
     * thread.
     */
    private int initialPosition;

    private final Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int newPosition = getScrollX();
            // Equal readings 100 ms apart mean the scroll stopped, e.g. 340 then 340 reports 340,
            // while 300 then 340 stores 340 and polls again.
            if (initialPosition == newPosition) {
                if (onScrollStopListner != null) {
                    onScrollStopListner.onScrollChange(newPosition);
                }
            } else {
                initialPosition = newPosition;
                postDelayed(scrollerTask, CHECK_DELAY);
            }
        }
    };

    public interface OnScrollStopListner {
        void onScrollChange(int index);
    }

    public interface OnScrollingListner {
        void onScrollChange(int index);
    }

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStopListner(OnScrollStopListner listner) {
        onScrollStopListner = listner;
    }

    public void setOnScrollingListner(OnScrollingListner listner) {
        onScrollingListner = listner;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollingListner != null) {
            // l is the new horizontal offset in pixels.
            onScrollingListner.onScrollChange(l);
        }
    }

    public void startScrollerTask() {
        initialPosition = getScrollX();
        postDelayed(scrollerTask, CHECK_DELAY);
    }
}
