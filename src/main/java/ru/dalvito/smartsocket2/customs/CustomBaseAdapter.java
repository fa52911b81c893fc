/*
 * Supplies count, item and id from a stored list, leaving getView to subclasses. The list is held
 * by reference, so the caller's changes appear on the next getCount.
 */
package ru.dalvito.smartsocket2.customs;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the app's list adapters: works on the caller's live list.
 */
public abstract class CustomBaseAdapter extends BaseAdapter {

    protected List<?> list;
    protected LayoutInflater inflater;

    public CustomBaseAdapter(List<?> someList, LayoutInflater inflater) {
        this.list = someList;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }
}
