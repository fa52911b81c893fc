/*
 * Builds each tutorial page on demand from one layout and picks its text by the page index. Each
 * page view is added to the container and also returned as the page key. That is why
 * isViewFromObject compares by identity and destroyItem can cast the key back to a View.
 */
package ru.dalvito.smartsocket2.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dalvito.smartsocket2.R;

/**
 * The tutorial pages of the start screen and of the instruction; page texts are tutorial_page_N.
 */
public class AuthTutorialAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final int pagesCount;

    public AuthTutorialAdapter(LayoutInflater inflater, int pagesCount) {
        this.inflater = inflater;
        this.pagesCount = pagesCount;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = inflater.inflate(R.layout.view_tutorial_page, container, false);
        // The string is looked up by name at runtime, so every index from 0 to pagesCount - 1
        // needs a matching string resource.
        int text = page.getResources().getIdentifier("tutorial_page_" + position, "string", page.getContext().getPackageName());
        ((TextView) page.findViewById(R.id.vtp_text)).setText(text);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
