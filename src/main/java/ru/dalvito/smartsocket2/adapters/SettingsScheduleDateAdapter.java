/*
 * Presents a list of strings as a scroll that seems endless: getCount reports the base count many
 * times over, and getItem folds any position back into the list with a modulo. getView inflates a
 * row once per recycled view, keeps its TextView in a holder stored in the view's tag, and sets
 * the wrapped item's text.
 */
package ru.dalvito.smartsocket2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;

public class SettingsScheduleDateAdapter extends CustomBaseAdapter {
    /**
     * Repeat factor for getCount; a 12-item list reports 12 * 4242 = 50904 rows.
     */
    final private int INFINITE = 4242;
    /**
     * Length that getItem wraps by; it starts as the list size and can be changed through
     * setItemsCount.
     */
    private int itemsCount;

    public SettingsScheduleDateAdapter(List<?> someList, LayoutInflater inflater) {
        super(someList, inflater);
        itemsCount = someList.size();
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String string = (String) getItem(position);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_schedule_date, null, false);
            holder.text = (TextView) view.findViewById(R.id.vsdt_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.text.setText(string);
        return view;
    }

    @Override
    public int getCount() {
        return super.getCount() * INFINITE;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past itemsCount wrap: with itemsCount 12, position 25 becomes 25 % 12 =
        // 1. itemsCount must be positive, since a zero modulo throws ArithmeticException.
        return super.getItem(position >= itemsCount ? (position % itemsCount) : position);
    }


    private class ViewHolder {
        TextView text;
    }

}
