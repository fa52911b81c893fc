// Stand-in for the SlidingMenu library (jfeinstein10).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private int behindOffset;
    private View menu;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * Empty, like the touch-mode and fade setters; the real ones take effect.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffset(int offset) {
        this.behindOffset = offset;
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            addView(child, child.getLayoutParams());
        }
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The offset is applied only here, unlike the real library's setBehindOffset.
        lp.rightMargin = behindOffset;
        menu.setClickable(true);
        menu.setVisibility(GONE);
        addView(menu, lp);
    }

    public void toggle() {
        // Instant show or hide; the real menu slides and follows swipes.
        if (menu.getVisibility() == VISIBLE) {
            menu.setVisibility(GONE);
            if (closeListener != null)
                closeListener.onClose();
        } else {
            menu.setVisibility(VISIBLE);
            if (openListener != null)
                openListener.onOpen();
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }
}
