// Stand-in for the Android-spinnerwheel library.
package antistatic.spinnerwheel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

public abstract class AbstractWheel extends LinearLayout {

    private static final Handler UI = new Handler(Looper.getMainLooper());

    private volatile int currentItem;
    private int visibleItems = 5;
    private AbstractWheelTextAdapter adapter;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private float lastY;
    private boolean scrolling;

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Out-of-range indexes are clamped here, whereas the library's non-cyclic wheel ignores
        // them.
        if (adapter != null)
            index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        int old = currentItem;
        if (index == old)
            return;
        currentItem = index;
        for (OnWheelChangedListener l : changingListeners)
            l.onChanged(this, old, index);
        invalidateItemsLayout(false);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidateItemsLayout(false);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        invalidateItemsLayout(true);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void invalidateItemsLayout(final boolean clearCaches) {
        Runnable rebuild = new Runnable() {
            public void run() {
                List<View> old = new ArrayList<View>();
                for (int i = 0; i < getChildCount(); i++)
                    old.add(getChildAt(i));
                removeAllViews();
                if (adapter == null)
                    return;
                int first = currentItem - (visibleItems - 1) / 2;
                for (int i = 0; i < visibleItems; i++) {
                    int index = first + i;
                    if (index < 0 || index >= adapter.getItemsCount())
                        continue;
                    View convert = (!clearCaches && i < old.size()) ? old.get(i) : null;
                    addView(adapter.getItem(index, convert, AbstractWheel.this));
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            rebuild.run();
        else
            UI.post(rebuild);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int step = getChildCount() > 0 ? getChildAt(0).getHeight() : getHeight();
                // Dragging jumps by whole item heights with no scroller, fling or animation,
                // unlike the library.
                int items = (int) ((lastY - event.getY()) / Math.max(step, 1));
                if (items != 0) {
                    if (!scrolling) {
                        scrolling = true;
                        for (OnWheelScrollListener l : scrollingListeners)
                            l.onScrollingStarted(this);
                    }
                    lastY -= items * step;
                    setCurrentItem(currentItem + items);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener l : scrollingListeners)
                        l.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
