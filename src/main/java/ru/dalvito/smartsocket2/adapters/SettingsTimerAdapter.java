/*
 * Shows wrapping numeric items with a unit suffix for a timer picker, in the same endless-scroll
 * way as the schedule adapter. typeHours chooses the hour or the minute label and decides the
 * alignment: hours are pushed to the right with right padding and minutes to the left with left
 * padding, so two wheels side by side meet near the middle. Unlike the date adapter, the wrap
 * length is fixed at construction.
 */
package ru.dalvito.smartsocket2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;

public class SettingsTimerAdapter extends CustomBaseAdapter {
    final private int INFINITE = 4242;
    final private String hour;
    final private String minute;
    final private boolean typeHours;
    /**
     * Wrap length for getItem, fixed to the list size given to the constructor.
     */
    final private int itemsCount;

    public SettingsTimerAdapter(List<?> someList, LayoutInflater inflater, boolean typeHours, String hour, String minute) {
        super(someList, inflater);
        itemsCount = someList.size();
        this.typeHours = typeHours;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String string = (String) getItem(position);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_settings_timer, null, false);
            holder.text = (TextView) view.findViewById(R.id.vstr_text);
            // Layout params are built only when a row is inflated; because typeHours is final for
            // the adapter, a recycled row already has the right alignment.
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (typeHours) {
                // setPadding takes pixels, so this gap does not scale with screen density.
                holder.text.setPadding(0, 0, 30, 0);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.text.setPadding(30, 0, 0, 0);
            }
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.text.setLayoutParams(rl);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // For item "5" and a unit string u, the row reads "5 u".
        String s = typeHours ? hour : minute;
        holder.text.setText(string + " " + s);
        return view;
    }

    @Override
    public int getCount() {
        return super.getCount() * INFINITE;
    }

    @Override
    public Object getItem(int position) {
        // With 60 minute items, position 125 maps to 125 % 60 = 5; an empty list makes the modulo
        // throw.
        return super.getItem(position >= itemsCount ? (position % itemsCount) : position);
    }


    private class ViewHolder {
        TextView text;
    }
}
