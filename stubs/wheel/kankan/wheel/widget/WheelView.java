/*
 * Stand-in for the kankan.wheel widget library: a small working wheel that shows its current
 * number, turned by a vertical drag or by scroll(), with only the members this app calls.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private NumericWheelAdapter adapter;
    private int currentItem;
    private boolean cyclic;
    private Interpolator interpolator;
    private final Handler handler = new Handler();

    // the scroll under way
    private boolean scrolling;
    private int scrollFrom, scrollItems;
    private long scrollStart, scrollTime;

    // where a drag started
    private float touchY;
    private int touchItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(32 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * A cyclic wheel wraps an index past either end, any other clamps it.
     */
    public void setCurrentItem(int index) {
        // A non-cyclic wheel clamps the index here, whereas the library's WheelView leaves the
        // current item unchanged when the index is out of range.
        int count = adapter.getItemsCount();
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
    }

    /**
     * Turns the wheel by itemsToScroll items over time ms. A scroll started while one runs goes on
     * from where that one is, and the wheel finishes once, when the last ends.
     */
    public void scroll(int itemsToScroll, int time) {
        if (scrolling) {
            handler.removeCallbacks(step);
        } else {
            scrolling = true;
            startScrolling();
        }
        scrollFrom = currentItem;
        scrollItems = itemsToScroll;
        scrollStart = SystemClock.uptimeMillis();
        scrollTime = Math.max(time, 1);
        handler.post(step);
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float done = Math.min(1f, (float) (SystemClock.uptimeMillis() - scrollStart) / scrollTime);
            float turned = interpolator == null ? done : interpolator.getInterpolation(done);
            setCurrentItem(scrollFrom + Math.round(scrollItems * turned));
            if (done < 1) {
                handler.postDelayed(this, 20);
            } else {
                scrolling = false;
                finishScrolling();
            }
        }
    };

    private void startScrolling() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    private void finishScrolling() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    /**
     * Dragging up by the height of one number turns to the next.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        // A release here ends the turn wherever the finger left it. The library's wheel instead
        // can fling on and then snaps to the nearest item before it calls its scrolling-finished
        // listeners.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchY = event.getY();
                touchItem = currentItem;
                startScrolling();
                break;
            case MotionEvent.ACTION_MOVE:
                setCurrentItem(touchItem + Math.round((touchY - event.getY()) / paint.getTextSize()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishScrolling();
                break;
        }
        return true;
    }

    /**
     * Only the current number is drawn here, while the library's wheel lays out several visible
     * items around the current one.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter != null) {
            canvas.drawText(adapter.getItemText(currentItem), getWidth() / 2f,
                    (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
        }
    }
}
